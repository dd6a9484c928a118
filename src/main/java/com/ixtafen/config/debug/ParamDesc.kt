/*
 * Holds a parameter key with its display name and optional description for the debug rows, and two
 * instances are equal only when all three fields match.
 */
package com.ixtafen.config.debug

class ParamDesc(
    private val key: String,
    val name: String,
    val desc: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParamDesc) return false

        if (key != other.key) return false
        if (name != other.name) return false
        if (desc != other.desc) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + name.hashCode()
        // A null description contributes 0, keeping the hash consistent with equals.
        result = 31 * result + (desc?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ParamDesc(key=$key, name=$name, desc=$desc)"
    }
}
