package app.classtypes

import jh.e0_2

/**
 * Adds kotlinType on top of what TypeProvider already requires.
 */
interface TypedDescriptor : TypeProvider {

    val kotlinType: e0_2
}
