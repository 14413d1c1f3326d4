package app.core

/** Receives the chat client of a one-shot AI request before the request starts (so it can be cancelled). */
interface AiCall {
    fun onClientReady(client: AiChatClient)
}
