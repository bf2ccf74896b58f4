/*
 * Fetches all qualitometer–contributor links through a blocking RPC on the station routing and
 * decodes the JSON reply with the link type's Reads.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.input.QualitometerContributorLinkInput
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.StationRouting
import play.api.libs.json.Reads

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

@Singleton
class ContributorLinkDao @Inject()() extends Producer{
  def getAll(): Seq[QualitometerContributorLinkInput] = {
    implicit val reads: Reads[QualitometerContributorLinkInput] = QualitometerContributorLinkInput.reads
    // The postfix form "2 minutes" is why postfixOps is imported. A late or failed reply reaches
    // the caller as an exception from Await.result.
    Await.result(sendRPC[Seq[QualitometerContributorLinkInput]](StationRouting.STATION_QUALITOMETER_CONTRIBUTOR_LINK_ALL_READ, "{}"), 2 minutes)
  }
}
