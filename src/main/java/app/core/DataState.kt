package app.core

/** What reading a DataStore produced: the data (ImmutableValueHolder) or the failure that ended it (Failure). */
abstract class DataState<T>
