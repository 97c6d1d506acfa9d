package com.brirato.gesture

enum class PointerRequisite {
    LessThan,
    EqualTo,
    GreaterThan,

    None
}
