/*
 * Fetches every unit through a blocking RPC request sent by the inherited Producer, with an empty
 * "{}" body.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Unit
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class UnitDao @Inject()() extends Producer {
  /**
   * The domain.Unit import shadows scala.Unit, so Seq[Unit] here is a list of domain units.
   */
  def getAll(): Seq[Unit] = Await.result(sendRPC[Seq[Unit]](ReferencialRouting.UNIT_ALL_READ, "{}"), 2.minutes)
}
