// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the user statistic events sent on a topic.
package fr.belrabex.rabbitmq.api.application.utils

import java.time.Instant

import play.api.libs.json.Json

object UserStatisticUtils {
  def login(login: String, module: String): String = event("LOGIN", login, module)

  def logout(login: String): String = event("LOGOUT", login, "")

  private def event(kind: String, login: String, module: String): String =
    Json.obj("event" -> kind, "login" -> login, "module" -> module, "date" -> Instant.now().toString).toString
}
