package app.core

class CredentialDataCloneError : CredentialError(TYPE) {
  companion object {
    const val TYPE: String = "androidx.credentials.TYPE_DATA_CLONE_ERROR"
  }
}
