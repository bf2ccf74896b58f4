/*
 * Loads the full HER list from the referential routing over RPC and waits up to two minutes for
 * the reply.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.HER
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.Reads

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

@Singleton
class HERDao @Inject()() extends Producer{
  def getAll(): Seq[HER] = {
    implicit val reads: Reads[HER] = HER.reads
    // Any timeout or failure of the RPC future is rethrown by Await.result to the caller.
    Await.result(sendRPC[Seq[HER]](ReferencialRouting.HER_ALL_READ, "{}"), 2 minutes)
  }
}
