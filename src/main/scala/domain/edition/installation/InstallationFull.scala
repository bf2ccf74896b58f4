/*
 * Turns one wide SQL result row about an installation into a flat record, and then into
 * spreadsheet-style export cells with matching column labels. The companion's parser reads columns
 * 1 to 80 by position into the case class. toExportedData emits one cell per field in declaration
 * order. getHeaders supplies 80 labels in that same order. The four lists (SQL column order,
 * case-class fields, exported cells and headers) are aligned only by position. Adding, removing or
 * reordering a field means changing all four together, or labels and values drift apart without
 * any compile error.
 */
package domain.edition.installation

import anorm.{RowParser, SqlParser, ~}
import fr.belrabex.daeau.export.ExportedData

/**
 * Flat record of 80 optional values, grouped by the name prefixes as they stand: point, owner,
 * prel, ouvr, ret, pump and counter. Every field is an Option, so any source column may be NULL
 * and arrives as None instead of failing the parse. Most fields are Strings, dates included. Only
 * coordinates, depths, heights, capacities, flows and the reading coefficient are Double, and PAM
 * is the single Boolean. Field position is the contract with the parser, the exporter and the
 * header list.
 */
case class InstallationFull(
  pointCode:               Option[String],
  pointUgeName:            Option[String],
  pointUgeId:              Option[String],
  pointSubUgeName:         Option[String],
  pointSubUgeId:           Option[String],
  pointType:               Option[String],
  exploitation:            Option[String],
  interlocutorNumber:      Option[String],
  pointName:               Option[String],
  pointCity:               Option[String],
  pointINSEE:              Option[String],
  pointLocation:           Option[String],
  pointCodeAE:             Option[String],
  pointX:                  Option[Double],
  pointY:                  Option[Double],
  projection:              Option[String],
  section:                 Option[String],
  parcel:                  Option[String],
  parcelCode:              Option[String],
  ownerName:               Option[String],
  ownerCity:               Option[String],
  ownerINSEE:              Option[String],
  ownerPostalCode:         Option[String],
  ownerAddress:            Option[String],
  ownerComplAddress:       Option[String],
  ownerMail:               Option[String],
  ownerPhone:              Option[String],
  ownerPhone2:             Option[String],
  ownerMobile:             Option[String],
  ownerFax:                Option[String],
  ownerBirthday:           Option[String],
  prelType:                Option[String],
  prelNature:              Option[String],
  prelWatershed:           Option[String],
  prelAquifer:             Option[String],
  prelEntHydroName:        Option[String],
  prelEntHydroId:          Option[String],
  prelBDCarthageName:      Option[String],
  prelBDCarthageId:        Option[String],
  prelZRE:                 Option[String],
  prelMiocene:             Option[String],
  PAM:                     Option[Boolean],
  ouvrDepth:               Option[Double],
  ouvrRealDate:            Option[String],
  ouvrDeclDate:            Option[String],
  ouvrRecNum:              Option[String],
  ouvrRecDate:             Option[String],
  ouvrCimentation:         Option[String],
  ouvrMargBeton:           Option[String],
  ouvrProtecHead:          Option[String],
  ouvrMargHeigth:          Option[Double],
  retId:                   Option[String],
  retType:                 Option[String],
  retCapacity:             Option[Double],
  retFlow:                 Option[Double],
  retReservFlow:           Option[Double],
  retRemplMode:            Option[String],
  retRemplType:            Option[String],
  retRemplPeriod:          Option[String],
  retUsePourcent:          Option[String],
  retShared:               Option[String],
  retComment:              Option[String],
  idPump:                  Option[String],
  naturePump:              Option[String],
  categoryPump:            Option[String],
  typePump:                Option[String],
  maxFlowPump:             Option[Double],
  useFlowPump:             Option[Double],
  sharedPump:              Option[String],
  commentPump:             Option[String],
  idCounter:               Option[String],
  codeAECounter:           Option[String],
  typeCounter:             Option[String],
  coeffLectCounter:        Option[Double],
  brandCounter:            Option[String],
  serialNumberCounter:     Option[String],
  dateInstCounter:         Option[String],
  dateRevCounter:          Option[String],
  sharedCounter:           Option[String],
  commentCounter:          Option[String]
) {
  /**
   * Builds the 80 export cells in exactly the field declaration order, so cell i lines up with
   * getHeaders()(i). String fields are passed through unchanged with no extra arguments. Double
   * fields are turned into text with toString; for example Some(12.5) becomes "12.5", and values
   * of ten million or more use Double's scientific form such as "1.0E7". Numeric cells also carry
   * a fallback string ("0", "0.00" or "0.0") and the tag "number". Several date fields carry the
   * tag "date". PAM is rendered as "Oui" for Some(true), and as "Non" both for Some(false) and for
   * None, because orElse fills the missing case.
   */
  def toExportedData(): Seq[ExportedData] = Seq(
    ExportedData(pointCode),
    ExportedData(pointUgeName),
    ExportedData(pointUgeId),
    ExportedData(pointSubUgeName),
    ExportedData(pointSubUgeId),
    ExportedData(pointType),
    ExportedData(exploitation),
    ExportedData(interlocutorNumber),
    ExportedData(pointName),
    ExportedData(pointCity),
    ExportedData(pointINSEE),
    ExportedData(pointLocation),
    ExportedData(pointCodeAE),
    ExportedData(pointX.map(_.toString), None, Some("number")),
    ExportedData(pointY.map(_.toString), None, Some("number")),
    ExportedData(projection),
    ExportedData(section),
    ExportedData(parcel),
    ExportedData(parcelCode),
    ExportedData(ownerName),
    ExportedData(ownerCity),
    ExportedData(ownerINSEE),
    ExportedData(ownerPostalCode),
    ExportedData(ownerAddress),
    ExportedData(ownerComplAddress),
    ExportedData(ownerMail),
    ExportedData(ownerPhone),
    ExportedData(ownerPhone2),
    ExportedData(ownerMobile),
    ExportedData(ownerFax),
    ExportedData(ownerBirthday, None, Some("date")),
    ExportedData(prelType),
    ExportedData(prelNature),
    ExportedData(prelWatershed),
    ExportedData(prelAquifer),
    ExportedData(prelEntHydroName),
    ExportedData(prelEntHydroId),
    ExportedData(prelBDCarthageName),
    ExportedData(prelBDCarthageId),
    ExportedData(prelZRE),
    ExportedData(prelMiocene),
    ExportedData(PAM.map(if (_) "Oui" else "Non").orElse(Some("Non"))),
    ExportedData(ouvrDepth.map(_.toString), Some("0"), Some("number")),
    ExportedData(ouvrRealDate, None, Some("date")),
    ExportedData(ouvrDeclDate, None, Some("date")),
    ExportedData(ouvrRecNum),
    ExportedData(ouvrRecDate, None, Some("date")),
    ExportedData(ouvrCimentation),
    ExportedData(ouvrMargBeton),
    ExportedData(ouvrProtecHead),
    ExportedData(ouvrMargHeigth.map(_.toString), Some("0"), Some("number")),
    ExportedData(retId),
    ExportedData(retType),
    ExportedData(retCapacity.map(_.toString), Some("0"), Some("number")),
    ExportedData(retFlow.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(retReservFlow.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(retRemplMode),
    ExportedData(retRemplType),
    ExportedData(retRemplPeriod),
    ExportedData(retUsePourcent),
    ExportedData(retShared),
    ExportedData(retComment),
    ExportedData(idPump),
    ExportedData(naturePump),
    ExportedData(categoryPump),
    ExportedData(typePump),
    ExportedData(maxFlowPump.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(useFlowPump.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(sharedPump),
    ExportedData(commentPump),
    ExportedData(idCounter),
    ExportedData(codeAECounter),
    ExportedData(typeCounter),
    ExportedData(coeffLectCounter.map(_.toString), Some("0.0"), Some("number")),
    ExportedData(brandCounter),
    ExportedData(serialNumberCounter),
    ExportedData(dateInstCounter),
    ExportedData(dateRevCounter),
    ExportedData(sharedCounter),
    ExportedData(commentCounter)
  )
}

/**
 * Companion holding the row parser that builds InstallationFull from a query result and the header
 * labels that go with toExportedData.
 */
object InstallationFull {

  /**
   * Declared implicit so that any anorm call needing a RowParser[InstallationFull] in implicit
   * scope finds this one without passing it explicitly. Because every column is read by index, the
   * SQL column names are ignored. The query must return at least 80 columns, in the order the case
   * class declares.
   */
  implicit val parser: RowParser[InstallationFull] = {
    // Anorm column indices are 1-based, so index n feeds the n-th constructor argument. The type
    // given for each index must match the field at that position: Double at 14, 15, 43, 51, 54 to
    // 56, 67, 68 and 74, Boolean at 42, and String everywhere else. Reading through Option turns a
    // NULL cell into None. A value that cannot be converted to the requested type makes the row
    // parse fail instead.
    SqlParser.get[Option[String]](1) ~
    SqlParser.get[Option[String]](2) ~
    SqlParser.get[Option[String]](3) ~
    SqlParser.get[Option[String]](4) ~
    SqlParser.get[Option[String]](5) ~
    SqlParser.get[Option[String]](6) ~
    SqlParser.get[Option[String]](7) ~
    SqlParser.get[Option[String]](8) ~
    SqlParser.get[Option[String]](9) ~
    SqlParser.get[Option[String]](10) ~
    SqlParser.get[Option[String]](11) ~
    SqlParser.get[Option[String]](12) ~
    SqlParser.get[Option[String]](13) ~
    SqlParser.get[Option[Double]](14) ~
    SqlParser.get[Option[Double]](15) ~
    SqlParser.get[Option[String]](16) ~
    SqlParser.get[Option[String]](17) ~
    SqlParser.get[Option[String]](18) ~
    SqlParser.get[Option[String]](19) ~
    SqlParser.get[Option[String]](20) ~
    SqlParser.get[Option[String]](21) ~
    SqlParser.get[Option[String]](22) ~
    SqlParser.get[Option[String]](23) ~
    SqlParser.get[Option[String]](24) ~
    SqlParser.get[Option[String]](25) ~
    SqlParser.get[Option[String]](26) ~
    SqlParser.get[Option[String]](27) ~
    SqlParser.get[Option[String]](28) ~
    SqlParser.get[Option[String]](29) ~
    SqlParser.get[Option[String]](30) ~
    SqlParser.get[Option[String]](31) ~
    SqlParser.get[Option[String]](32) ~
    SqlParser.get[Option[String]](33) ~
    SqlParser.get[Option[String]](34) ~
    SqlParser.get[Option[String]](35) ~
    SqlParser.get[Option[String]](36) ~
    SqlParser.get[Option[String]](37) ~
    SqlParser.get[Option[String]](38) ~
    SqlParser.get[Option[String]](39) ~
    SqlParser.get[Option[String]](40) ~
    SqlParser.get[Option[String]](41) ~
    SqlParser.get[Option[Boolean]](42) ~
    SqlParser.get[Option[Double]](43) ~
    SqlParser.get[Option[String]](44) ~
    SqlParser.get[Option[String]](45) ~
    SqlParser.get[Option[String]](46) ~
    SqlParser.get[Option[String]](47) ~
    SqlParser.get[Option[String]](48) ~
    SqlParser.get[Option[String]](49) ~
    SqlParser.get[Option[String]](50) ~
    SqlParser.get[Option[Double]](51) ~
    SqlParser.get[Option[String]](52) ~
    SqlParser.get[Option[String]](53) ~
    SqlParser.get[Option[Double]](54) ~
    SqlParser.get[Option[Double]](55) ~
    SqlParser.get[Option[Double]](56) ~
    SqlParser.get[Option[String]](57) ~
    SqlParser.get[Option[String]](58) ~
    SqlParser.get[Option[String]](59) ~
    SqlParser.get[Option[String]](60) ~
    SqlParser.get[Option[String]](61) ~
    SqlParser.get[Option[String]](62) ~
    SqlParser.get[Option[String]](63) ~
    SqlParser.get[Option[String]](64) ~
    SqlParser.get[Option[String]](65) ~
    SqlParser.get[Option[String]](66) ~
    SqlParser.get[Option[Double]](67) ~
    SqlParser.get[Option[Double]](68) ~
    SqlParser.get[Option[String]](69) ~
    SqlParser.get[Option[String]](70) ~
    SqlParser.get[Option[String]](71) ~
    SqlParser.get[Option[String]](72) ~
    SqlParser.get[Option[String]](73) ~
    SqlParser.get[Option[Double]](74) ~
    SqlParser.get[Option[String]](75) ~
    SqlParser.get[Option[String]](76) ~
    SqlParser.get[Option[String]](77) ~
    SqlParser.get[Option[String]](78) ~
    SqlParser.get[Option[String]](79) ~
    SqlParser.get[Option[String]](80)
  } map {
    // The ~ combinator is left-associative, so the parsed value is a nested chain of pairs. This
    // single pattern unpacks it in order from column 1 to column 80. The binder names are local
    // and only their position counts. For example, pam here is simply the 42nd value and ends up
    // in the PAM field.
    case pointCode~pointUgeName~pointUgeId~pointSubUgeName~pointSubUgeId~pointType~exploitation~interlocutorNumber
      ~pointName~pointCity~pointINSEE~pointLocation~pointCodeAE~pointX~pointY~projection~section~parcel
      ~parcelCode~ownerName~ownerCity~ownerINSEE~ownerPostalCode~ownerAddress~ownerComplAddress~ownerMail~ownerPhone
      ~ownerPhone2~ownerMobile~ownerFax~ownerBirthday~prelType~prelNature~prelWatershed~prelAquifer
      ~prelEntHydroName~prelEntHydroId~prelBDCarthageName~prelBDCarthageId~prelZRE~prelMiocene~pam~ouvrDepth
      ~ouvrRealDate~ouvrDeclDate~ouvrRecNum~ouvrRecDate~ouvrCimentation~ouvrMargBeton~ouvrProtecHead~ouvrMargHeigth
      ~retId~retType~retCapacity~retFlow~retReservFlow~retRemplMode~retRemplType~retRemplPeriod~retUsePourcent
      ~retShared~retComment~idPump~naturePump~categoryPump~typePump~maxFlowPump~useFlowPump~sharedPump~commentPump
      ~idCounter~codeAECounter~typeCounter~coeffLectCounter~brandCounter~serialNumberCounter~dateInstCounter~dateRevCounter
      ~sharedCounter~commentCounter =>
      // Arguments are passed positionally in the same order as the case-class fields. Swapping two
      // neighbours of the same type, such as two Option[String] values, would still compile and
      // quietly put data in the wrong field.
      InstallationFull(pointCode,pointUgeName,pointUgeId,pointSubUgeName,pointSubUgeId,pointType,exploitation
        ,interlocutorNumber,pointName,pointCity,pointINSEE,pointLocation,pointCodeAE,pointX,pointY,projection
        ,section,parcel,parcelCode,ownerName,ownerCity,ownerINSEE,ownerPostalCode,ownerAddress,ownerComplAddress
        ,ownerMail,ownerPhone,ownerPhone2,ownerMobile,ownerFax,ownerBirthday,prelType,prelNature,prelWatershed
        ,prelAquifer,prelEntHydroName,prelEntHydroId,prelBDCarthageName,prelBDCarthageId,prelZRE,prelMiocene,pam,ouvrDepth
        ,ouvrRealDate,ouvrDeclDate,ouvrRecNum,ouvrRecDate,ouvrCimentation,ouvrMargBeton,ouvrProtecHead,ouvrMargHeigth
        ,retId,retType,retCapacity,retFlow,retReservFlow,retRemplMode,retRemplType,retRemplPeriod,retUsePourcent
        ,retShared,retComment,idPump,naturePump,categoryPump,typePump,maxFlowPump,useFlowPump,sharedPump,commentPump
        ,idCounter,codeAECounter,typeCounter,coeffLectCounter,brandCounter,serialNumberCounter,dateInstCounter,dateRevCounter
        ,sharedCounter,commentCounter)
  }

  /**
   * Returns the 80 column labels for an export, in French, in the same order as the cells from
   * toExportedData. headers(i) describes cell i, so a new field needs its label inserted at the
   * matching position. The result type is inferred as Seq[String], and a fresh Seq is built on
   * every call.
   */
  def getHeaders() = Seq(
    "Code",
    "UG",
    "UG Identifiant",
    "SUG",
    "SUG Identifiant",
    "Type",
    "Rattachement",
    "N° interlocuteur",
    "Nom du point",
    "Commune",
    "Code INSEE",
    "Localisation",
    "N° Ouvrage AE",
    "X",
    "Y",
    "Projection",
    "Section",
    "Numéro Parcelle",
    "Code parcellaire",
    "Nom du propriétaire",
    "Commune propriétaire",
    "Code INSEE propriétaire",
    "Code postal propriétaire",
    "Adresse propriétaire",
    "Complément adresse propriétaire",
    "Email propriétaire",
    "Téléphone propriétaire",
    "Second téléphone propriétaire",
    "Portable propriétaire",
    "Fax propriétaire",
    "Date de naissance propriétaire",
    "Type de prélèvement",
    "Nature du prélèvement",
    "Bassin versant",
    "Aquifère",
    "Entité hydrogéologique",
    "Identifiant entité hydrogéologique",
    "BD CARTHAGE",
    "Identifiant BD CARTHAGE",
    "ZRE",
    "Miocène",
    "PAM",
    "Profondeur ouvrage",
    "Date de réalisation ouvrage",
    "Date de déclaration ouvrage",
    "Numéro de récépissé ouvrage",
    "Date de récépissé ouvrage",
    "Cimentation ouvrage",
    "Margelle béton ouvrage",
    "Tête de protection ouvrage",
    "Hauteur margelle ouvrage",
    "Identifiant retenue",
    "Type retenue",
    "Capacité retenue",
    "Débit de reprise retenue",
    "Débit réserve retenue",
    "Mode de remplissage retenue",
    "Type de remplissage retenue",
    "Période de remplissage retenue",
    "Pourcentage d'utilisation retenue",
    "Retenue partagée",
    "Commentaire retenue",
    "Identifiant pompe",
    "Nature pompe",
    "Catégorie pompe",
    "Type pompe",
    "Débit max pompe",
    "Débit fonctionnement pompe",
    "Partage pompe",
    "Commentaire pompe",
    "Identifiant compteur",
    "N° Compteur AE",
    "Type compteur",
    "Coefficient lecture compteur",
    "Marque compteur",
    "N° série compteur",
    "Date d'installation compteur",
    "Date de révision compteur",
    "Partage compteur",
    "Commentaire compteur"
  )
}
