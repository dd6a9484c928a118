/*
 * Holds a two-entry list of identifier names: "asid" and "lat".
 */
package com.ironsource.environment.d

class a {

    internal val a: List<String> = listOf("asid", "lat")
}
