package dao.rpc

import javax.inject.Inject

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ReferencialRouting
import model.Contact
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class ContactDaoRPC @Inject() extends Producer {

  /**
    * Give a contact model from the code
    * @param id the code of the contact
    * @return the associated contact
    */
  def getContact(id: Int): Contact =
    // This blocks the calling thread for up to two minutes and throws a TimeoutException if no
    // reply comes. The request body is, for example, {"id":42}.
    Await.result(sendRPC[Contact](ReferencialRouting.CONTACT_READ, Json.obj("id" -> id).toString()), 2.minutes)

}
