/*
 * Checks that creating MainViewModel starts work that sends feedback waiting in the local store
 * and saves the camera firmware version to storage. The test registers an account, blanks the
 * stored version and queues one feedback, then polls for up to 15 seconds for both effects.
 */
package ui.main

import data.dao.HasuraOperation
import data.dao.PersistOperation
import data.models.Feedback
import data.models.LocalStorage
import data.models.RatingEnum
import data.models.RegisterResponse
import data.models.StorageKey
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import testutil.TestApp

/**
 * The main screen's start-up work through the app's MainViewModel and the backend stand-in.
 */
class MainViewModelTest {
    @Test
    fun `opening Main sends the waiting feedback and saves the camera firmware version`() {
        TestApp.backend()
        val storage = TestApp.koin.get<LocalStorage>()
        val feedbackStore = TestApp.koin.get<PersistOperation<Feedback>>(named("feedbackOperation"))
        val email = "user-${UUID.randomUUID()}@example.com"
        assertEquals(RegisterResponse.SUCCESS, runBlocking { TestApp.koin.get<HasuraOperation>().register(email, "first-password", "Acme") })
        storage.save(StorageKey.LAST_VERSION_OF_FIRMWARE.key, "")
        runBlocking { feedbackStore.add(Feedback(RatingEnum.GOOD, 4, 5, "from Main")) }

        // Only creating the view model is needed; its start-up work runs on its own.
        TestApp.koin.get<MainViewModel>()
        repeat(150) {
            // Both conditions must hold in the same poll, and the loop returns as soon as they do.
            if (runBlocking { feedbackStore.getAll() }.isEmpty() && storage[StorageKey.LAST_VERSION_OF_FIRMWARE.key] == "2.2.0") return
            Thread.sleep(100)
        }
        // On timeout, the message shows whatever feedback and version remain.
        fail("feedback left: ${runBlocking { feedbackStore.getAll() }}, version: ${storage[StorageKey.LAST_VERSION_OF_FIRMWARE.key]}")
    }
}
