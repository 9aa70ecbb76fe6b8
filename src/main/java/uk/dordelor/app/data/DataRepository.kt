package uk.dordelor.app.data

import kotlinx.coroutines.flow.Flow

/**
 * Interface for managing a List<String> data stream.
 */
interface DataRepository {
    /**
     * Emits the current list of strings as a stream; each emission replaces the previous list.
     */
    fun getData(): Flow<List<String>>
}
