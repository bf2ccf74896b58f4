/*
 * Turns ADES XML network nodes into one NetworkLink each for a given piezometer, resolving each
 * node's SANDRE code against the known networks.
 */
package model

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import scala.xml.NodeSeq
import scala.util.Try

case class NetworkLink(idPiezo: Long, idNetwork: Int, startDate: DateTime, endDate: Option[DateTime])

object NetworkLink {
  /**
   * Both membership dates are expected as year-month-day.
   */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  def parseAdes(xml: NodeSeq, idPiezo: Long, networks: Seq[Network]): Seq[NetworkLink] = {
    xml.map(network => {
      // network is matched on its SANDRE code, 0 when no known network matches
      val id = networks.find(n =>
        n.sandreCode != null && n.sandreCode.contains((network \ "DispositifCollecte" \ "CodeSandreRdd").text)) match {
        case Some(net) => net.id
        case None => 0
      }
      // The start date is parsed without a guard and throws if malformed, while a missing or
      // unparsable end date becomes None.
      NetworkLink(idPiezo, id,
        dateFormat.parseDateTime((network \ "DateDebAppartenance").text),
        Try(dateFormat.parseDateTime((network \ "DateFinAppartenance").text)).toOption
      )
    })
  }
}
