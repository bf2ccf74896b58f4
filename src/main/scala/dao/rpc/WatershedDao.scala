/*
 * Fetches every watershed through a blocking RPC request on the watershed read route of the
 * inherited Producer.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Watershed
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class WatershedDao @Inject()() extends Producer {
  /**
   * The "{}" body carries no filter. The caller waits for at most two minutes before a
   * TimeoutException.
   */
  def getAll(): Seq[Watershed] = Await.result(sendRPC[Seq[Watershed]](ReferencialRouting.WATERSHED_ALL_READ, "{}"), 2.minutes)
}
