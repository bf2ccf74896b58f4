// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): a command-line client that sends one JSON
// message to one routing key and prints the reply.
package fr.belrabex.rabbitmq

import fr.belrabex.rabbitmq.api.Broker

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

/** RpcClient ROUTING_KEY 'json': the key is the name of a routing constant (e.g. EXPORT_DATA) or a routing key value. */
object RpcClient {
  private val routings = Seq("Export", "Quality", "Agri", "Referencial", "Station", "User", "File", "Mail", "ApplicationStatistic")

  def routingKey(name: String): String =
    routings.map(r => Class.forName(s"fr.belrabex.rabbitmq.api.constant.${r}Routing$$"))
      .flatMap(c => Try(c.getMethod(name).invoke(c.getField("MODULE$").get(null)).toString).toOption)
      .headOption.getOrElse(name)

  def main(args: Array[String]): Unit = {
    if (args.length != 2) {
      System.err.println("usage: RpcClient ROUTING_KEY 'json'")
      sys.exit(2)
    }
    val code = Try(Await.result(Broker.request(routingKey(args(0)), args(1)), 2.minutes)) match {
      case Success(reply) => println(reply); 0
      case Failure(e) => System.err.println(s"RpcClient: $e"); 1
    }
    sys.exit(code)
  }
}
