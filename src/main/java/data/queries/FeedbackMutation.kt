package data.queries

// ${'$'} puts a literal dollar sign into the raw string for the GraphQL variables.
val feedbackMutation = """
mutation(${'$'}question2Rating: Int, ${'$'}question3Rating: Int, ${'$'}comment: String, ${'$'}satisfaction: String) {
  insert_feedback_one(object: {question2Rating: ${'$'}question2Rating, question3Rating: ${'$'}question3Rating, comment: ${'$'}comment, satisfaction: ${'$'}satisfaction}) {
    id
  }
}"""
