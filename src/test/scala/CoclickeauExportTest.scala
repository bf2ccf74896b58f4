/*
 * Checks the export routes by seeding reference rows before each test and calling each route over
 * RPC. Each reply holds a base64 workbook under file.content, and rows reads it back. Data rows
 * are compared as the displayed cell text of the first sheet. Error replies are compared as raw
 * JSON text.
 */
import java.io.ByteArrayInputStream
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class CoclickeauExportTest extends Producer {

  /**
   * Deletes results, scenarios and rotation rules before the rows they point to, then inserts them
   * again. Since the method value's prefix is evaluated once, one Statement runs every string.
   */
  @Before def data(): Unit = TestApp.instance[Database].withConnection(c => Seq(
    "delete from agri_scenarios_resultats where idscenario in (990951, 990952)",
    "delete from agri_scenarios where id in (990951, 990952)",
    "delete from agri_regles_rotation where cid in (990901, 990902)",
    "delete from agri_cultures where cid in (990901, 990902)",
    "delete from agri_cultures_familles where idfamille = 990911",
    "delete from agri_modes_conduite where mcid in (990921, 990922)",
    "delete from agri_zones where id in (990931, 990932)",
    "delete from agri_indicateurs where iid in (990941, 990942)",
    "insert into agri_cultures_familles (idfamille, libelle) values (990911, 'Céréales test')",
    "insert into agri_cultures (cid, libelle, idfamille) values (990901, 'Blé test', 990911), (990902, 'Orge test', 990911)",
    "insert into agri_modes_conduite (mcid, libelle) values (990921, 'Conventionnel test'), (990922, 'Biologique test')",
    "insert into agri_zones (id, libelle) values (990931, 'Zone nord test'), (990932, 'Zone sud test')",
    "insert into agri_indicateurs (iid, libelle) values (990941, 'Nitrates test'), (990942, 'Eau test')",
    "insert into agri_regles_rotation (cid, cidsuivante) values (990901, 990902)",
    "insert into agri_scenarios (id, libelle) values (990951, 'Scénario 1'), (990952, 'Scénario 2')",
    """insert into agri_scenarios_resultats (idscenario, iid, valeur) values
       (990951, 990941, 12.5), (990951, 990942, 300), (990952, 990941, 8), (990952, 990942, 250)"""
  ).foreach(c.createStatement().execute))

  /**
   * Decodes the base64 content into a workbook and reads every row of the first sheet up to
   * getLastCellNum. DataFormatter renders each cell as the sheet shows it, so numbers are compared
   * as text such as "12.50".
   */
  private def rows(reply: String): Seq[Seq[String]] = {
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(
      Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String]))).getSheetAt(0)
    val formatter = new DataFormatter()
    (0 to sheet.getLastRowNum).map(r => { val row = sheet.getRow(r); (0 until row.getLastCellNum).map(c => formatter.formatCellValue(row.getCell(c))) })
  }

  /**
   * TestApp.app is touched first so the application is running before the RPC. The reply is
   * awaited for at most one minute and returned as JSON text.
   */
  private def send(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  private def call(key: String, message: JsValue = Json.obj()): Seq[Seq[String]] = rows(send(key, message))

  /**
   * containsSlice requires the two rows to be next to each other and in this order.
   */
  @Test def culturesExport(): Unit =
    assertTrue(call(CULTURE_EXPORT).containsSlice(Seq(Seq("990901", "Blé test", "Céréales test"), Seq("990902", "Orge test", "Céréales test"))))

  @Test def drivingModesExport(): Unit =
    assertTrue(call(MODE_CONDUITE_EXPORT).containsSlice(Seq(Seq("990921", "Conventionnel test"), Seq("990922", "Biologique test"))))

  @Test def zonesExport(): Unit =
    assertTrue(call(ZONE_EXPORT).containsSlice(Seq(Seq("990931", "Zone nord test"), Seq("990932", "Zone sud test"))))

  @Test def indicatorsExport(): Unit =
    assertTrue(call(INDICATEURS_EXPORT).contains(Seq("990942", "Eau test")))

  @Test def rotationRulesExport(): Unit =
    assertTrue(call(REGLES_ROTATION_EXPORT).contains(Seq("990901", "Blé test", "990902", "Orge test")))

  @Test def scenarioResultExport(): Unit = {
    // Only scenario 1's results appear, after a header row. An unknown scenario id gives 404, and
    // a message without an id gives 400.
    assertEquals(Seq(Seq("Scénario", "Indicateur", "Valeur"), Seq("Scénario 1", "Nitrates test", "12.50"), Seq("Scénario 1", "Eau test", "300.00")),
      call(SCENARIOS_EXPORT_RESULT, Json.obj("id" -> 990951)))
    assertEquals("""{"error":404}""", send(SCENARIOS_EXPORT_RESULT, Json.obj("id" -> 1)))
    assertEquals("""{"error":400}""", send(SCENARIOS_EXPORT_RESULT, Json.obj()))
  }

  @Test def scenariosComparisonExport(): Unit = {
    // The comparison puts one column per requested scenario, in request order, with one row per
    // indicator. An unknown scenario gives 404.
    assertEquals(Seq(Seq("Indicateur", "Scénario 1", "Scénario 2"), Seq("Nitrates test", "12.50", "8.00"), Seq("Eau test", "300.00", "250.00")),
      call(SCENARIOS_EXPORT_COMPARISON, Json.obj("idsScenarios" -> Seq(990951, 990952))))
    assertEquals("""{"error":404}""", send(SCENARIOS_EXPORT_COMPARISON, Json.obj("idsScenarios" -> Seq(1))))
  }
}
