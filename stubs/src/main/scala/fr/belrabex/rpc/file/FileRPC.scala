// Stands in for the maker's shared RPC library (fr.belrabex.rpc): only the members the code calls.
package fr.belrabex.rpc.file

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.FileRouting
import javax.inject.{Inject, Singleton}
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Asks the file service, over RPC, about the files it keeps. */
@Singleton
class FileRPC @Inject()() extends Producer {

  /** The pictures of the station with this code: message {"code": code}, reply [FileOutput]. */
  def getStationPictures(code: String): Seq[FileOutput] =
    Await.result(sendRPC[Seq[FileOutput]](FileRouting.FILE_GET_STATION_PICTURES, Json.obj("code" -> code).toString), 2.minutes)
}
