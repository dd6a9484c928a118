/*
 * Declares an empty abstract base type with no members or state.
 */
package com.ixtafen.ad.base

abstract class AdBase
