/*
 * Decodes a users query: each user's id, email and, when the query returns them, the company names
 * of their profiles.
 */
package data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserQueryResponse(val users: List<UserHasura>)

@Serializable
data class UserHasura(
    val id: String,
    val email: String,
    val profiles: List<UserProfile>? = null,
)

@Serializable
data class UserProfile(val company: UserCompany)

@Serializable
data class UserCompany(val name: String)
