package domain

import anorm.SqlParser._
import anorm.~
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime

/**
 * One computed service variable of an exploitation, as AnormAgriDao.getExploitationsServices
 * selects it (8 columns, read by position).
 */
case class ExportServiceData(orderNumber: Option[String], codification: Option[String], orderTitle: Option[String],
                             startDate: Option[DateTime], productCode: Option[String], quantity: Option[Double],
                             login: Option[String], agriChamber: Option[String]) {
  /**
   * One cell per header of getHeaders, in the same order: the columns of the query, with the quote
   * date after the order title.
   */
  def toExportData(quoteDate: DateTime): Seq[ExportedData] =
    Seq(
      ExportedData(orderNumber),
      ExportedData(codification),
      ExportedData(orderTitle),
      ExportedData(Some(quoteDate.toString("dd/MM/yyyy"))),
      ExportedData(startDate.map(_.toString("dd/MM/yyyy"))),
      ExportedData(productCode),
      ExportedData(quantity.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(login),
      ExportedData(agriChamber)
    )
}

object ExportServiceData {
  def getHeaders: Seq[String] =
    Seq("Numéro_Commande", "Codification", "Titre_Commande", "Date_Devis", "Date_Début_Service", "Code_Produit",
      "Quantité", "Login", "Chambre_Agriculture")

  val parser = {
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[DateTime]](4) ~
      get[Option[String]](5) ~
      get[Option[Double]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) map {
      case orderNumber ~ codification ~ orderTitle ~ startDate ~ productCode ~ quantity ~ login ~ agriChamber =>
        ExportServiceData(orderNumber, codification, orderTitle, startDate, productCode, quantity, login, agriChamber)
    }
  }
}
