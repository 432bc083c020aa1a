/*
 * Registers HTTP networking in a Koin module: one shared logger, two Ktor HttpClient singletons
 * told apart by qualifier, and a GraphqlSimpleClient built on the "hasuraClient" one. Both clients
 * look up the logger by the same qualifier, and BuildKonfig.IS_DEBUG decides how much each one
 * logs. The unauthenticated client decodes JSON through ContentNegotiation. The hasura client sets
 * JSON headers on every request and installs Hasura auth instead.
 */
package di

import com.arcure.bxt5.config.client.BuildKonfig
import data.models.LocalStorage
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.accept
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module
import unnamed.hasuraEndpoint
import utils.GraphqlOptions
import utils.GraphqlSimpleClient
import utils.installHasuraAuth
import utils.plusIf

val networkModule = module {
    // Both Logging blocks resolve the logger by this qualifier string, so renaming it here without
    // changing them fails when either client is first built.
    single<Logger>(qualifier = named("DefaultAPILogger")) {
        object : Logger {
            override fun log(message: String) {
                Napier.v(message = message, tag = "[HTTP Client]")
            }
        }
    }
    single<HttpClient>(qualifier = named("unauthenticatedClient")) {
        HttpClient {
            install(ContentNegotiation) {
                // ignoreUnknownKeys accepts response fields the models lack, and encodeDefaults
                // still sends properties that hold their default values.
                json(Json {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                    decodeEnumsCaseInsensitive = true
                })
            }
            // Any non-2xx response throws an exception instead of being returned.
            expectSuccess = true

            install(HttpTimeout) {
                requestTimeoutMillis = 60 * 60 * 1000// 1h
                connectTimeoutMillis = 15 * 60 * 1000// 15min
                socketTimeoutMillis = 30 * 60 * 1000// 30min
            }
            install(Logging) {
                logger = get<Logger>(named("DefaultAPILogger"))
                // Debug builds log headers only, not bodies, and release builds log nothing.
                level = if (BuildKonfig.IS_DEBUG) LogLevel.HEADERS else LogLevel.NONE
            }
        }
    }
    single<HttpClient>(qualifier = named("hasuraClient")) {
        HttpClient {
            defaultRequest {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
            }
            // LocalStorage must be resolvable from Koin when this single is first requested.
            this.installHasuraAuth(authStorage = get<LocalStorage>())
            install(HttpTimeout) {
                requestTimeoutMillis = 60 * 60 * 1000// 1h
                connectTimeoutMillis = 15 * 60 * 1000// 15min
                socketTimeoutMillis = 30 * 60 * 1000// 30min
            }
            install(Logging) {
                logger = get<Logger>(qualifier = named("DefaultAPILogger"))
                // Unlike the unauthenticated client, debug builds log full request and response
                // bodies here.
                level = if (BuildKonfig.IS_DEBUG) LogLevel.BODY else LogLevel.NONE
            }
        }
    }

    // With no qualifier, this single is injected by its type alone. THROW_ON_ERROR is always in
    // the options, and VERBOSE is the element tied to IS_DEBUG.
    single {
        GraphqlSimpleClient(
            client = get<HttpClient>(qualifier = named("hasuraClient")),
            hasuraEndpoint = hasuraEndpoint,
            options = plusIf(
                setOf(GraphqlOptions.THROW_ON_ERROR),
                BuildKonfig.IS_DEBUG,
                GraphqlOptions.VERBOSE,
            )
        )
    }
}
