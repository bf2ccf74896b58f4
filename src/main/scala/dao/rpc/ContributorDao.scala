/*
 * Fetches every contributor over a message-queue RPC and blocks the calling thread until the reply
 * is decoded into a list.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.input.ContributorInput
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.Reads

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

@Singleton
class ContributorDao @Inject()() extends Producer{
  def getAll(): Seq[ContributorInput] = {
    implicit val reads: Reads[ContributorInput] = ContributorInput.reads
    // The payload is an empty JSON object. Await.result throws a TimeoutException if no reply
    // arrives within two minutes.
    Await.result(sendRPC[Seq[ContributorInput]](ReferencialRouting.CONTRIBUTOR_ALL_READ, "{}"), 2 minutes)
  }
}
