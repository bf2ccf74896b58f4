/*
 * Fetches all qualitometer–network links through a blocking RPC on the station routing.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.input.QualitometerNetworkLinkInput
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.StationRouting
import play.api.libs.json.Reads

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class NetworkLinkDao @Inject()() extends Producer{
  def getAll(): Seq[QualitometerNetworkLinkInput] = {
    implicit val reads: Reads[QualitometerNetworkLinkInput] = QualitometerNetworkLinkInput.reads
    // The method form 2.minutes is used, so unlike the sibling classes this file needs no
    // postfixOps import. The caller's thread blocks until the reply arrives or the timeout
    // expires.
    Await.result(sendRPC[Seq[QualitometerNetworkLinkInput]](StationRouting.STATION_QUALITOMETER_NETWORK_LINK_ALL_READ, "{}"), 2.minutes)
  }
}
