/*
 * Reads one sampling point of a notification from a result row by column position, keeping every
 * value as an Option so NULL columns become None.
 */
package domain.edition.agri.notif

import anorm.SqlParser._
import anorm._

/**
 * One sampling point of a notification, as NotifEdition.getInstallations selects it.
 */
case class NotifSamplingPoint(idPoint: Option[String],
                              namePoint: Option[String],
                              city: Option[String],
                              parcelCode: Option[String],
                              typeAndNature: Option[String],
                              watershed: Option[String],
                              depth: Option[Double],
                              uges: Option[String],
                              status: Option[String],
                              tankIds: Option[String],
                              tankTypes: Option[String],
                              tankCapacities: Option[String],
                              tankShared: Option[String])

object NotifSamplingPoint {
  // Columns are read by 1-based position, in the order of the query.
  val parser: RowParser[NotifSamplingPoint] = {
    // Columns 1 to 6 and 8 to 13 are read as nullable text, and only column 7, the depth, as a
    // nullable Double. A query that puts another type at one of these positions makes parsing
    // fail.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[Double]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) map {
      // The ~ pattern splits the chained results in the same order as the columns. A new column
      // must therefore be added at the same position in the parser chain, the pattern and the
      // constructor call.
      case idPoint ~ namePoint ~ city ~ parcelCode ~ typeAndNature ~ watershed ~ depth ~ uges ~ status ~ tankIds ~
        tankTypes ~ tankCapacities ~ tankShared =>
        NotifSamplingPoint(idPoint, namePoint, city, parcelCode, typeAndNature, watershed, depth, uges, status, tankIds,
          tankTypes, tankCapacities, tankShared)
    }
  }
}
