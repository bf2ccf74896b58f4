/*
 * Tests the distribution unit routes through RPC. The companion object builds OutsideServices and
 * the controller once, before the first message, and offers helpers that create units, grant user
 * rights and pick free ids. Each test creates its own units under random codes and logins, so
 * tests do not depend on each other or on leftover rows. Rights are rows of utilisateurs_stations,
 * and a user with "ALL" sees every unit.
 */
import java.util.UUID

import anorm._
import fr.belrabex.outside.OutsideServices
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.DistributionUnitRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object DistributionUnitModuleControllerTest extends Producer {
  /** The distribution unit queue and the user and station stand-in, served before a test sends anything. */
  lazy val served: Unit = {
    TestApp.instance[OutsideServices]
    TestApp.instance[DistributionUnitModuleController]
  }

  /**
   * Forces served first, then waits up to one minute for the reply to the JSON text.
   */
  def send(key: String, message: JsValue): JsValue = {
    served
    Await.result(sendRPC[JsValue](key, message.toString), 1 minute)
  }

  /**
   * The anorm interpolation binds the values as parameters, and each call uses its own connection.
   */
  def update(sql: SimpleSql[Row]): Unit = TestApp.instance[Database].withConnection { implicit c => sql.executeUpdate() }

  /**
   * #$ splices the table and column names as literal text, while coalesce turns an empty table
   * into 1. For example, a maximum of 41 gives 42.
   */
  def nextId(table: String, column: String): Int = TestApp.instance[Database].withConnection { implicit c =>
    SQL"select coalesce(max(#$column), 0)::integer + 1 from #$table".as(SqlParser.scalar[Int].single)
  }

  /**
   * The first eight characters of a random UUID are hex digits and come before its first dash.
   */
  def unique: String = UUID.randomUUID().toString.take(8)

  /** Creates a distribution unit through the create route; returns its id and its code. */
  def create(): (Int, String) = {
    // The code is "UDI" plus eight random characters, and the name is "Unit " plus that code.
    val code = "UDI" + unique
    val reply = send(DISTRIBUTION_UNIT_CREATE, Json.obj("code" -> code, "name" -> ("Unit " + code)))
    assertEquals(1, (reply \ "insert").as[Int])
    ((reply \ "id").as[Int], code)
  }

  /** A user whose distribution unit rights (utilisateurs_stations) are the given identifiers. */
  def user(sites: String*): String = {
    // Inserts one rights row per given site. With no sites, the login has no rights at all.
    val login = "du" + unique
    sites.foreach(site => update(SQL"insert into utilisateurs_stations (login, identifiant, typestation) values ($login, $site, 'DISTRIBUTION')"))
    login
  }

  /**
   * Takes the id field of each unit in the reply array, in order.
   */
  def ids(reply: JsValue): Seq[Int] = reply.as[Seq[JsValue]].map(unit => (unit \ "id").as[Int])
}

class DistributionUnitModuleControllerTest {
  import DistributionUnitModuleControllerTest._

  @Test def createGivesTheIdOfTheNewUnitOr400(): Unit = {
    val (id, code) = create()
    // A message without a code gives a 400 error.
    assertEquals(code, (send(DISTRIBUTION_UNIT_ID_READ, Json.obj("user" -> user("ALL"), "id" -> id)) \ "code").as[String])
    assertEquals(400, (send(DISTRIBUTION_UNIT_CREATE, Json.obj("name" -> "no code")) \ "error").as[Int])
  }

  @Test def allReadGivesTheUnitsTheUserIsAllowed(): Unit = {
    val (first, _) = create()
    val (second, _) = create()
    // With "ALL" both units are listed, with one unit's id only that unit is listed, and with no
    // rights the list is empty. A message using login instead of user is answered with 400.
    val all = ids(send(DISTRIBUTION_UNIT_ALL_READ, Json.obj("user" -> user("ALL"))))
    assertTrue(all.contains(first) && all.contains(second))
    assertEquals(Seq(first), ids(send(DISTRIBUTION_UNIT_ALL_READ, Json.obj("user" -> user(first.toString)))))
    assertEquals(Json.arr(), send(DISTRIBUTION_UNIT_ALL_READ, Json.obj("user" -> user())))
    assertEquals(Json.obj("error" -> 400), send(DISTRIBUTION_UNIT_ALL_READ, Json.obj("login" -> "u")))
  }

  @Test def codesAllReadGivesTheCodes(): Unit = {
    val (_, code) = create()
    assertTrue(send(DISTRIBUTION_UNIT_CODES_ALL_READ, Json.obj()).as[Seq[String]].contains(code))
  }

  @Test def idReadGivesTheUnitOnlyToAnAllowedUser(): Unit = {
    val (id, code) = create()
    val (other, _) = create()
    val unit = send(DISTRIBUTION_UNIT_ID_READ, Json.obj("user" -> user(id.toString), "id" -> id))
    // The reply has exactly id, code and name. Asking for a unit outside the user's rights gives
    // 404.
    assertEquals(Json.obj("id" -> id, "code" -> code, "name" -> ("Unit " + code)), unit)
    assertEquals(Json.obj("error" -> 404), send(DISTRIBUTION_UNIT_ID_READ, Json.obj("user" -> user(id.toString), "id" -> other)))
  }

  @Test def associatedSiteReadGivesTheLinkedPiezometerAndQualitometerWithTheirIds(): Unit = {
    val (id, code) = create()
    val piezometer = nextId("piezometres", "codepiezometre")
    val bss = "BSS" + unique
    // The unit's code is linked as parent type 6 to a piezometer (type 1) and a qualitometer (type
    // 3) by their BSS codes. The reply also gives each child's numeric id as text.
    update(SQL"insert into piezometres (codepiezometre, codebss, nom) values ($piezometer, $bss, 'Piezo')")
    update(SQL"insert into lien_stations (idstation, typestation, idstationliee, typestationliee) values ($code, 6, $bss, 1)")
    val qualitometer = nextId("qualitometres", "codequalitometre")
    val qualitoBss = "QBSS" + unique
    update(SQL"insert into qualitometres (codequalitometre, codebss, nom) values ($qualitometer, $qualitoBss, 'Qualito')")
    update(SQL"insert into lien_stations (idstation, typestation, idstationliee, typestationliee) values ($code, 6, $qualitoBss, 3)")
    val sites = send(DISTRIBUTION_UNIT_ASSOCIATED_SITE_READ, Json.obj("id" -> id))
    assertEquals(Set(Json.obj("parentStationCode" -> code, "parentStationType" -> 6, "childrenStationCode" -> bss,
      "childrenStationType" -> 1, "childrenStationId" -> piezometer.toString),
      Json.obj("parentStationCode" -> code, "parentStationType" -> 6, "childrenStationCode" -> qualitoBss,
        "childrenStationType" -> 3, "childrenStationId" -> qualitometer.toString)), sites.as[Seq[JsValue]].toSet)
  }

  @Test def sectorReadGivesTheSectorLinkedToTheUnit(): Unit = {
    val (id, code) = create()
    val sector = nextId("aep_secteurs", "identifiant")
    update(SQL"insert into aep_secteurs (identifiant, libelle) values ($sector, 'Secteur nord')")
    // Here the sector is the parent (type 8) and the unit the child. A unit without such a link
    // gives 404.
    update(SQL"insert into lien_stations (idstation, typestation, idstationliee, typestationliee) values (${sector.toString}, 8, $code, 6)")
    assertEquals(Json.obj("id" -> sector, "name" -> "Secteur nord"), send(DISTRIBUTION_UNIT_SECTOR_READ, Json.obj("id" -> id)))
    assertEquals(Json.obj("error" -> 404), send(DISTRIBUTION_UNIT_SECTOR_READ, Json.obj("id" -> create()._1)))
  }

  @Test def updateChangesTheUnit(): Unit = {
    val (id, code) = create()
    // The reply counts one update and no insert or delete, and the read afterwards shows the new
    // name and sectorCode.
    val reply = send(DISTRIBUTION_UNIT_UPDATE, Json.obj("id" -> id, "code" -> code, "name" -> "Renamed", "sectorCode" -> 4))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0), reply)
    assertEquals(Json.obj("id" -> id, "code" -> code, "name" -> "Renamed", "sectorCode" -> 4),
      send(DISTRIBUTION_UNIT_ID_READ, Json.obj("user" -> user("ALL"), "id" -> id)))
  }

  @Test def deleteRemovesTheUnit(): Unit = {
    val (id, _) = create()
    // After deletion the unit reads as 404, and a non-numeric id gives a 400 error.
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), send(DISTRIBUTION_UNIT_DELETE, Json.obj("id" -> id)))
    assertEquals(Json.obj("error" -> 404), send(DISTRIBUTION_UNIT_ID_READ, Json.obj("user" -> user("ALL"), "id" -> id)))
    assertEquals(400, (send(DISTRIBUTION_UNIT_DELETE, Json.obj("id" -> "x")) \ "error").as[Int])
  }
}
