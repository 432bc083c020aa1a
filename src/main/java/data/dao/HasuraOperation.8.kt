package data.dao

import com.mohamedrejeb.calf.io.KmpFile
import data.models.LocalStorage
import data.models.saveLastVersionOfFirmware
import data.models.update.AvailableImageBin
import data.models.update.LastFirmwareVersion
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.copyAndClose
import unnamed.firmwareEndpoint
import utils.GraphqlSimpleClient
import utils.fileSaver

class HasuraOperation(
	private val hasuraClient: HttpClient,
	private val graphqlClient: GraphqlSimpleClient,
	private val localStorage: LocalStorage
)
{

	suspend fun getAndUpdateLastVersionForCameraFirmware(): String
	{
		val response = graphqlClient.execute<LastFirmwareVersion>(
			"""
    query{
        camera_firmware(limit: 1, where: {current_to_use: {_eq: true}}) {
            version_string
        }
    }
"""
		)
		// With no firmware row marked current_to_use, "1.0.0" is returned and also saved as the
		// last version.
		val version = response.firmwares.firstOrNull()?.version ?: "1.0.0"

		//update version firmware
		saveLastVersionOfFirmware(localStorage, version)

		return version
	}

	suspend fun downloadImage(target: AvailableImageBin, folder: KmpFile, notifyProgress: (Float) -> Unit)
	{
		// -1 is sent before any data arrives.
		notifyProgress(-1.0f)

		val filesaverInstance = fileSaver(folder)
		filesaverInstance.filename = target.name
		var progress = 0.03f

		try
		{
			hasuraClient.prepareGet("$firmwareEndpoint/v1/files/${target.fileId}").execute { response ->
				// Stream the file into the saver, reporting progress as chunks are written
				response.bodyAsChannel().copyAndClose(filesaverInstance.byteWriteChannel {
					// Progress rises 0.01 per written chunk from 0.03, so ten chunks report 0.13,
					// regardless of file size.
					progress += 0.01f
					notifyProgress(progress)
				})
			}
		} catch (e: Throwable)
		{
			Napier.e("Error while downloading image: ${e.message}")
			// The partial file is removed before rethrowing. The finally block still closes the
			// saver.
			filesaverInstance.delete()
			throw e
		} finally
		{
			filesaverInstance.close()
		}
	}

}
