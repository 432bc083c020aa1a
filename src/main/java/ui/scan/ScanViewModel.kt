package ui.scan

import androidx.lifecycle.ViewModel
import data.dao.NetworkOperation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class ScanViewModel(
    private val networkOperation: NetworkOperation
) : ViewModel() {

    // Early check to see if the user is in the correct network
    fun testIfCorrectNetwork(): Flow<Boolean> = flow {
        delay(150)
        emit(networkOperation.checkConnectivity())
    }
}
