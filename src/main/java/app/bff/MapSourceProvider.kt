/*
 * Wraps a scope and a fixed set of frontpage ids as a no-argument function; each call asks
 * BffService again for those frontpages and returns its Deferred.
 */
package app.bff

import app.model.Frontpage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class MapSourceProvider(
    private val scope: CoroutineScope,
    private val frontpageIds: Set<String>
) : () -> Deferred<Map<String, Frontpage>> {
    override fun invoke(): Deferred<Map<String, Frontpage>> {
        return BffService.getFrontpagesFromRoom(frontpageIds, scope)
    }
}
