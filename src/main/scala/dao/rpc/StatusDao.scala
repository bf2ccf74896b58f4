/*
 * Fetches every status through a blocking RPC request on the status read route of the inherited
 * Producer.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Status
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class StatusDao @Inject()() extends Producer {
  /**
   * The "{}" body carries no filter. The caller waits for at most two minutes before a
   * TimeoutException.
   */
  def getAll(): Seq[Status] = Await.result(sendRPC[Seq[Status]](ReferencialRouting.STATUS_ALL_READ, "{}"), 2.minutes)
}
