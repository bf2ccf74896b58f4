// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): an RPC server whose handlers also get headers, module and user.
package fr.belrabex.rabbitmq.api

import com.rabbitmq.client.Delivery
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/**
 * As RPC; each handler gets the parsed body, the AMQP headers, and the "module" and "user" headers ("" when absent).
 * The connection settings are the global ones (rabbitmq.*), so the table's Configuration is not read.
 */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  initRPC2() match {
    case (_, queue, exchange, entries) =>
      Broker.serve(queue, exchange, entries.map { case (handler, key, _, _) =>
        key -> { (d: Delivery) =>
          val headers = Broker.headers(d)
          def header(name: String) = headers.get(name).map(_.toString).getOrElse("")
          handler(Json.parse(d.getBody), headers, header("module"), header("user"))
        }
      }.toMap)
  }
}
