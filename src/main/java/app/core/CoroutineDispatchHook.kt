package app.core

/** Empty subclass of [CoroutineCallback] that implements [AwaitableSource]. */
public class CoroutineDispatchHook : CoroutineCallback(), AwaitableSource
