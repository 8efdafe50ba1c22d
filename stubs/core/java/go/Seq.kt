// Stand-in for the gomobile runtime's go.Seq, shipped inside the Xray core's library; the core
// stand-in needs no Android context, so this only accepts it.
package go

/** Контекст приложения для рантайма gomobile. */
object Seq {
    fun setContext(context: Any?) {}
}
