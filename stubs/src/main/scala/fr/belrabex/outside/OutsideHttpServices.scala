// Stands in for the outside services that this program calls over HTTP: the IA chain service, which runs a chain on
// the datasets sent (iaeau.chain.url), and the social network page that FacebookController publishes to, which keeps
// the posts it receives (facebook.feed.url). conf/application.conf points both settings at this server.
package fr.belrabex.outside

import java.net.InetSocketAddress
import java.util.concurrent.{ConcurrentLinkedQueue, Executors}

import com.google.inject.AbstractModule
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import javax.inject.{Inject, Singleton}
import play.api.inject.ApplicationLifecycle
import play.api.libs.json._
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/** Serves /chain/CODE (the IA chains) and /feed (the page) on localhost, port outside.http.port. */
@Singleton
class OutsideHttpServices @Inject()(configuration: Configuration, lifecycle: ApplicationLifecycle) {
  private val logger = Logger("outside")
  private val port = configuration.getOptional[Int]("outside.http.port").getOrElse(9101)

  private val server = Try(HttpServer.create(new InetSocketAddress("localhost", port), 0)) match {
    case Success(s) =>
      s.createContext("/chain/", (e: HttpExchange) =>
        answer(e)(body => OutsideHttpServices.runChain(e.getRequestURI.getPath.stripPrefix("/chain/"), body)))
      s.createContext("/feed", (e: HttpExchange) => answer(e) { body =>
        OutsideHttpServices.posts.add(body)
        Some(Json.obj("id" -> OutsideHttpServices.posts.size.toString))
      })
      s.setExecutor(Executors.newCachedThreadPool((r: Runnable) => {
        val t = new Thread(r, "outside-http"); t.setDaemon(true); t
      }))
      s.start()
      Some(s)
    case Failure(e) =>
      logger.error(s"The outside services stand-in cannot listen on port $port: ${e.getMessage}")
      None
  }
  lifecycle.addStopHook(() => Future.successful(server.foreach(_.stop(0))))

  /** Replies 200 with the JSON that work makes of the request body, or 404 when it makes none. */
  private def answer(e: HttpExchange)(work: JsValue => Option[JsValue]): Unit = {
    val reply = Try(work(Json.parse(e.getRequestBody))) match {
      case Success(Some(json)) => (200, json)
      case Success(None) => (404, Json.obj("error" -> 404))
      case Failure(err) =>
        logger.error("Bad request to the outside services stand-in", err)
        (400, Json.obj("error" -> 400))
    }
    val bytes = reply._2.toString.getBytes("UTF-8")
    e.getResponseHeaders.add("Content-Type", "application/json")
    e.sendResponseHeaders(reply._1, bytes.length)
    e.getResponseBody.write(bytes)
    e.close()
  }
}

object OutsideHttpServices {
  /** The posts the page received, oldest first. */
  val posts = new ConcurrentLinkedQueue[JsValue]()

  /** The rows of the input dataset with this id. */
  private def rows(request: JsValue, id: Int): Seq[Seq[JsValue]] =
    (request \ "inputs").as[Seq[JsObject]].find(i => (i \ "id").as[Int] == id)
      .map(i => (i \ "data").as[Seq[Seq[JsValue]]]).getOrElse(Seq())

  private def number(v: JsValue): Double = v.asOpt[Double].getOrElse(0d)

  /** The chains the stand-in knows; each answers the output datasets of the request. */
  def runChain(chainCode: String, request: JsValue): Option[JsValue] = chainCode match {
    // Per establishment (siret) and parameter of Emissions_theo (dataset 3), the theoretical daily flux
    // (fluxkgjourentreprise + fluxkgjouremploye, summed), with the establishment's name from Etablissements (dataset 1).
    case "EMISSION_SIEAU" =>
      val names = rows(request, 1).map(r => r(3) -> r(2)).toMap
      val flows = rows(request, 3).groupBy(r => (r.head, r(4))).toSeq.map { case ((siret, parameter), emissions) =>
        Seq(siret, names.getOrElse(siret, JsNull), parameter, emissions.head(5),
          JsNumber(emissions.map(r => number(r(6)) + number(r(7))).sum))
      }.sortBy(_.take(3).toString)
      val columns = Seq("siret" -> "text", "etablissement" -> "text", "codeparametre" -> "integer",
        "parametre" -> "text", "flux_kg_jour" -> "number").zipWithIndex.map { case ((name, format), i) =>
        Json.obj("column" -> (i + 1), "name" -> name, "dataFormat" -> format)
      }
      Some(Json.toJson((request \ "outputsToTake").as[Seq[Int]].map(id =>
        Json.obj("id" -> id, "name" -> "Flux_STEP.csv", "dataColumns" -> columns, "data" -> flows))))
    case other => fr.belrabex.iachain.QualityChains.run(other, request)
  }
}

/** Starts the stand-in with the program (conf/application.conf enables this module). */
class OutsideHttpServicesModule extends AbstractModule {
  override def configure(): Unit = bind(classOf[OutsideHttpServices]).asEagerSingleton()
}
