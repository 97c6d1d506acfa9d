package com.brirato.gesture

enum class PointerRequisite {
    LessThan,
    EqualTo,
    GreaterThan,

    None;

    /** Whether [pointers] pressed pointers meet this requisite against [numberOfPointers]. */
    fun isMet(pointers: Int, numberOfPointers: Int): Boolean = when (this) {
        LessThan -> pointers < numberOfPointers
        EqualTo -> pointers == numberOfPointers
        GreaterThan -> pointers > numberOfPointers
        // Imposes no constraint, so any pointer count passes, including zero or negative.
        None -> true
    }
}
