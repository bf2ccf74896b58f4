/*
 * Fetches every support through a blocking RPC request sent by the inherited Producer, with an
 * empty "{}" body.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Support
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class SupportDao @Inject()() extends Producer {
  /**
   * Holds the caller's thread until the reply arrives, or throws a TimeoutException after two
   * minutes.
   */
  def getAll(): Seq[Support] = Await.result(sendRPC[Seq[Support]](ReferencialRouting.SUPPORT_ALL_READ, "{}"), 2.minutes)
}
