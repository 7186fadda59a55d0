/*
 * Factory extension on the MessageLoader companion that returns a new MessageLoaderImpl.
 */
package consent

fun MessageLoader.Companion.createMessageLoader(): MessageLoader = MessageLoaderImpl()
