// Stand-in for the Go mobile runtime's go.Seq, which no registry serves: it only keeps the
// application context that the service hands it.
package go

object Seq {
    @Volatile private var context: Any? = null

    fun setContext(context: Any?) {
        this.context = context
    }
}
