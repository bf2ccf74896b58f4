/*
 * Fetches every qualification through a blocking RPC request sent by the inherited Producer, with
 * an empty "{}" body.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Qualification
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class QualificationDao @Inject()() extends Producer {
  /**
   * Blocks the calling thread for up to two minutes; after that, Await.result throws a
   * TimeoutException.
   */
  def getAll(): Seq[Qualification] = Await.result(sendRPC[Seq[Qualification]](ReferencialRouting.QUALIFICATION_ALL_READ, "{}"), 2.minutes)
}
