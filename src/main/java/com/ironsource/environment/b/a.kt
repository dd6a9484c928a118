/*
 * Holds a one-entry list of identifier names, containing only "asid".
 */
package com.ironsource.environment.b

class a {

    internal val a: List<String> = listOf("asid")
}
