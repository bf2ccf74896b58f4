// Stands in for the platform's other services (referential, station, user and file services): it answers over RPC the
// routing keys that this program sends and does not serve, from this program's own database or from the request.
package fr.belrabex.outside

import java.io.File
import java.util.Date

import anorm.SqlParser.get
import anorm._
import fr.belrabex.rabbitmq.api.constant.{FileRouting, ReferencialRouting, StationRouting, UserRouting}
import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import fr.belrabex.rpc.file.FileOutput
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json.{JsObject, JsValue, Json}

/**
 * Constructing this singleton (OutsideServicesModule binds it eagerly) makes the RPC trait bind
 * every routing key in initRPC's table to its handler on the queue OUTSIDE_SERVICES_RPC. Each
 * handler gets the parsed request body and returns its reply as a JSON string. Most handlers run
 * one SQL query: all returns every row as an array, and first returns the first row's object or
 * {"error": 404} when there is none. An anorm parser maps each row to an object, and millis turns
 * dates into epoch milliseconds. A required message field is read with as, so if it is missing or
 * has the wrong type the handler throws, and Broker.serve replies {"error":500}.
 * getCompressPictureUrl and getStationPictures do not touch the database. The first builds the URL
 * from environment variables. The second lists the files in picturesDirectory whose names start
 * with the lower-cased code followed by "_", sorted by name.
 */
@Singleton
class OutsideServices @Inject()(database: Database) extends RPC {

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    ("OUTSIDE_SERVICES_RPC", RoutingStore.RPC_EXCHANGE, Seq(
      (getContact _, ReferencialRouting.CONTACT_READ, None),
      (getContributors _, ReferencialRouting.CONTRIBUTOR_ALL_READ, None),
      (getHERs _, ReferencialRouting.HER_ALL_READ, None),
      (getParameters _, ReferencialRouting.PARAMETER_ALL_READ, None),
      (getCalculateParameters _, ReferencialRouting.PARAMETER_CALCULATE_ALL_READ, None),
      (getQualifications _, ReferencialRouting.QUALIFICATION_ALL_READ, None),
      (getStatuses _, ReferencialRouting.STATUS_ALL_READ, None),
      (getSupports _, ReferencialRouting.SUPPORT_ALL_READ, None),
      (getUnits _, ReferencialRouting.UNIT_ALL_READ, None),
      (getWatersheds _, ReferencialRouting.WATERSHED_ALL_READ, None),
      (getPiezometer _, StationRouting.STATION_PIEZOMETER_READ, None),
      (getPiezometerWithId _, StationRouting.STATION_PIEZOMETER_ID_READ, None),
      (getQualitometerContributorLinks _, StationRouting.STATION_QUALITOMETER_CONTRIBUTOR_LINK_ALL_READ, None),
      (getQualitometerNetworkLinks _, StationRouting.STATION_QUALITOMETER_NETWORK_LINK_ALL_READ, None),
      (getAvailableSites _, UserRouting.USER_SITE_AVAILABLE, None),
      (checkAllowSites _, UserRouting.USER_CHECK_ALLOW_SITES, None),
      (getCompressPictureUrl _, FileRouting.FILE_GET_URL_COMPRESS_PICTURE, None),
      // the routing key that fr.belrabex.rpc.file.FileRPC.getStationPictures sends
      (getStationPictures _, FileRouting.FILE_GET_STATION_PICTURES, None)
    ))

  // defs, not vals: the table is served from RPC's initializer, before this class's vals are set
  private def notFound = Json.obj("error" -> 404).toString

  private def all(sql: SimpleSql[Row], parser: RowParser[JsObject]): String =
    database.withConnection { implicit c => Json.toJson(sql.as(parser.*)).toString }

  private def first(sql: SimpleSql[Row], parser: RowParser[JsObject]): String =
    database.withConnection { implicit c => sql.as(parser.*).headOption.map(_.toString).getOrElse(notFound) }

  private def millis(column: String) = get[Option[Date]](column).map(_.map(_.getTime))

  /** {"id": codecontact} → {"name", "email"} */
  def getContact(message: JsValue): String =
    first(SQL"select nom, email from contacts where codecontact = ${(message \ "id").as[Int]}",
      (get[Option[String]]("nom") ~ get[Option[String]]("email")).map {
        case name ~ email => Json.obj("name" -> name, "email" -> email)
      })

  def getContributors(message: JsValue): String =
    all(SQL"select codeintervenant, nom from intervenants order by codeintervenant",
      (get[Int]("codeintervenant") ~ get[Option[String]]("nom")).map {
        case id ~ name => Json.obj("id" -> id, "name" -> name)
      })

  /** A list of the Sandre codes (codes_sandre) of one field, as [{"code", "name"}]. */
  private def sandreCodes(field: String): String =
    all(SQL"select code, libelle from codes_sandre where champ = $field order by code",
      (get[Int]("code") ~ get[Option[String]]("libelle")).map {
        case code ~ name => Json.obj("code" -> code, "name" -> name)
      })

  def getHERs(message: JsValue): String = sandreCodes("HER")

  def getQualifications(message: JsValue): String = sandreCodes("ANALYSES.QUALIFICATION")

  def getStatuses(message: JsValue): String = sandreCodes("ANALYSES.STATUT")

  private def parameter = (get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("calcul") ~
    get[Option[String]]("codeparametrecalcule")).map {
    case code ~ name ~ calculate ~ computedParameterCode =>
      Json.obj("code" -> code, "name" -> name, "calculate" -> calculate, "computedParameterCode" -> computedParameterCode)
  }

  def getParameters(message: JsValue): String =
    all(SQL"select code, nom, calcul, codeparametrecalcule from analyses_parametres order by code", parameter)

  /** The parameters that are calculated: those with a calculation. */
  def getCalculateParameters(message: JsValue): String =
    all(SQL"select code, nom, calcul, codeparametrecalcule from analyses_parametres where calcul is not null order by code", parameter)

  def getSupports(message: JsValue): String =
    all(SQL"select code, nom from analyses_supports order by code",
      (get[String]("code") ~ get[Option[String]]("nom")).map {
        case code ~ name => Json.obj("code" -> code, "name" -> name)
      })

  def getUnits(message: JsValue): String =
    all(SQL"select code, nom, symbole from analyses_unites order by code",
      (get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("symbole")).map {
        case code ~ name ~ symbol => Json.obj("code" -> code, "name" -> name, "symbol" -> symbol)
      })

  def getWatersheds(message: JsValue): String =
    all(SQL"select codebv, nom from bassins_versants order by codebv",
      (get[Int]("codebv") ~ get[Option[String]]("nom")).map {
        case id ~ name => Json.obj("id" -> id, "name" -> name)
      })

  private def piezometer = (get[Int]("codepiezometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom")).map {
    case id ~ code ~ name => Json.obj("id" -> id, "code" -> code, "name" -> name)
  }

  /** {"code": codebss} → the piezometer */
  def getPiezometer(message: JsValue): String =
    first(SQL"select codepiezometre, codebss, nom from piezometres where codebss = ${(message \ "code").as[String]}", piezometer)

  /** {"id": codepiezometre, "user": login} → the piezometer */
  def getPiezometerWithId(message: JsValue): String =
    first(SQL"select codepiezometre, codebss, nom from piezometres where codepiezometre = ${(message \ "id").as[Int]}", piezometer)

  def getQualitometerContributorLinks(message: JsValue): String =
    all(SQL"""select codequalitometre, codeintervenant, referenceinterne, typeintervenant, datedebut, datefin
              from lien_qualito_intervenants order by codequalitometre, codeintervenant""",
      (get[Double]("codequalitometre") ~ get[Int]("codeintervenant") ~ get[Option[String]]("referenceinterne") ~
        get[Option[Int]]("typeintervenant") ~ millis("datedebut") ~ millis("datefin")).map {
        case idStation ~ idContributor ~ internalReference ~ contributorType ~ startDate ~ endDate =>
          Json.obj("idStation" -> idStation, "idContributor" -> idContributor, "internalReference" -> internalReference,
            "contributorType" -> contributorType, "startDate" -> startDate, "endDate" -> endDate)
      })

  def getQualitometerNetworkLinks(message: JsValue): String =
    all(SQL"select codequalitometre, codereseau, datefin from lien_qualito_reseaux order by codequalitometre, codereseau",
      (get[Double]("codequalitometre") ~ get[Int]("codereseau") ~ millis("datefin")).map {
        case idStation ~ idNetwork ~ endDate => Json.obj("idStation" -> idStation, "idNetwork" -> idNetwork, "endDate" -> endDate)
      })

  /** {"login", "stationType"} → the ids of the user's sites of that type (utilisateurs_stations), as strings */
  def getAvailableSites(message: JsValue): String = database.withConnection { implicit c =>
    Json.toJson(SQL"""select identifiant from utilisateurs_stations
                      where login = ${(message \ "login").as[String]} and typestation = ${(message \ "stationType").as[String]}
                      order by identifiant""".as(get[String]("identifiant").*)).toString
  }

  /** {"login"} → the user's login and sites, {"error": 404} for an unknown login */
  def checkAllowSites(message: JsValue): String = database.withConnection { implicit c =>
    val login = (message \ "login").as[String]
    SQL"select login from utilisateurs where login = $login".as(get[String]("login").*).headOption.map { _ =>
      val sites = SQL"select identifiant, typestation from utilisateurs_stations where login = $login order by typestation, identifiant"
        .as((get[String]("identifiant") ~ get[String]("typestation")).map { case id ~ stationType => Json.obj("id" -> id, "type" -> stationType) }.*)
      Json.obj("login" -> login, "sites" -> sites).toString
    }.getOrElse(notFound)
  }

  /** {"name", "tx"} → the URL of the picture compressed at the rate tx, as the application serves it */
  def getCompressPictureUrl(message: JsValue): String = {
    val url = sys.env.getOrElse("APPLICATION_URL", "https://app.example").stripSuffix("/")
    Json.toJson(s"$url/api/files/compressPicture/${(message \ "name").as[String].replace(" ", "_")}/taux/${(message \ "tx").as[BigDecimal]}").toString
  }

  /** The folder of the station pictures, named "<station code in lower case>_<type>_<active>.<extension>". */
  def picturesDirectory: File = new File(sys.env.getOrElse("PICTURES_DIRECTORY", "/tmp/belrabex/pictures/"))

  /** {"code"} → the pictures of the station, served under URL_UTILS/PHOTOS/ */
  def getStationPictures(message: JsValue): String = {
    val prefix = (message \ "code").as[String].toLowerCase + "_"
    val files = Option(picturesDirectory.listFiles).toSeq.flatten.filter(f => f.isFile && f.getName.startsWith(prefix))
    Json.toJson(files.sortBy(_.getName).map(f =>
      FileOutput(f.getName, sys.env.getOrElse("URL_UTILS", "") + "/PHOTOS/" + f.getName, f.lastModified))).toString
  }
}
