/*
 * Offers two blocking RPC reads of parameters on the referential routing: the full list and the
 * calculated ones. Both decode with the same Parameter Reads and wait two minutes.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import domain.Parameter
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.Reads

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class ParameterDao @Inject()() extends Producer {
  def getAll(): Seq[Parameter] = {
    implicit val reads: Reads[Parameter] = Parameter.reads
    Await.result(sendRPC[Seq[Parameter]](ReferencialRouting.PARAMETER_ALL_READ, "{}"), 2.minutes)
  }

  def getCalculateParameters(): Seq[Parameter] = {
    implicit val reads: Reads[Parameter] = Parameter.reads

    // The only difference from getAll is the routing key, so the reply must have the same JSON
    // shape.
    Await.result(sendRPC[Seq[Parameter]](ReferencialRouting.PARAMETER_CALCULATE_ALL_READ, "{}"), 2.minutes)
  }
}
