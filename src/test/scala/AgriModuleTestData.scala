/*
 * Shared fixture of the agri tests. db reaches the test app's database, send makes a blocking RPC
 * call by routing key, exec runs raw SQL, and millis turns an ISO date into epoch milliseconds.
 * setUp fills the tables. Test classes read setUp in their @Before methods, and because it is a
 * lazy val, its deletes and inserts run once per JVM, on first access.
 */
import fr.belrabex.rabbitmq.api.Producer
import play.api.db.Database
import play.api.libs.json.JsValue

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The rows the agri tests read, all with ids from 920000 to 920999, made once per run by setUp, and
 * the RPC call of a routing key. Survey 920001 (year 2023) holds the declaration 920001 of
 * exploitation 920001 on point 920001 (UGE 920001, sub-UGE 920002): a pump 920001 on the point
 * since 2020 and a meter 920002 (coefficient 2) on the pump, read 100, 160 and 200 in 2022, a
 * requested usage 920001 (5000) with volumes (attributed 4000, authorized 3500) and the actual use
 * 920002 of 2022 (4200). Usage 920003 of survey 920002 is an adjusted reference of the same crop
 * and sub-UGE: 3000 on 5 ha, so f_calculebesoin estimates 600 per ha.
 */
object AgriModuleTestData {
  /**
   * A single anonymous Producer, reused by every send.
   */
  private val producer = new Producer {}

  def db: Database = TestApp.instance[Database]

  /**
   * Blocks for up to one minute waiting for the reply, then parses it as JSON. When no reply comes
   * in time, Await.result throws a TimeoutException and the test fails.
   */
  def send(routingKey: String, message: JsValue): JsValue =
    Await.result(producer.sendRPC[JsValue](routingKey, message.toString), 1.minute)

  /**
   * Runs the statements in order on one connection. A failing statement throws, and the statements
   * after it are skipped.
   */
  def exec(statements: String*): Unit = db.withConnection { c =>
    statements.foreach(c.createStatement().execute)
  }

  /**
   * A date without an offset is read in the default time zone, so "2022-01-01" gives that zone's
   * midnight.
   */
  def millis(date: String): Long = org.joda.time.DateTime.parse(date).getMillis

  /**
   * Each table is paired with the column whose value marks a test row. setUp clears the rows whose
   * column lies in the test range.
   */
  private val tables = Seq(
    "agri_enquetes" -> "id", "agri_exploitations" -> "codeexploitation", "intervenants" -> "codeintervenant",
    "aep_installations" -> "codeinstallation", "aep_uge" -> "codeuge", "agri_prel" -> "codeinstallation",
    "agri_exploitations_points_prelevements" -> "codeexploitation", "agri_declarations_pt_prel" -> "codeexploitation",
    "agri_declarations" -> "codeexploitation", "agri_prel_usages_previ" -> "codeinstallation",
    "agri_prel_volumes" -> "codeinstallation", "agri_cultures" -> "cid", "mat_divers" -> "id",
    "mat_divers_situations" -> "id", "mat_pompes" -> "id", "mat_comptages" -> "codeinstallation",
    "mat_chroniques" -> "idmateriel", "agri_usages_modes_irrigation" -> "id", "agri_tour_eau" -> "codeexploitation",
    "agri_tour_eau_plages" -> "idplage", "agri_compta_services" -> "idservice", "agri_exploitations_compta" -> "codeexploitation",
    "agri_exploitations_compta_variables" -> "codeexploitation", "evenements_agri_enquetes" -> "idenquete",
    "evenements_agri_exploitations" -> "codeexploitation", "agri_declarations_intervenants_maj" -> "enqueteid",
    "agri_enquetes_parametres" -> "idenquete")

  /**
   * The body runs the first time a test reads setUp, and its result is kept afterwards. Later test
   * classes in the same JVM therefore see the rows that earlier tests have left.
   */
  lazy val setUp: Unit = {
    // between is inclusive, so ids 920000 and 920999 are cleared too. Deleting first lets the
    // inserts below run again on every run.
    exec(tables.map { case (table, column) => s"delete from $table where $column between 920000 and 920999" }: _*)
    // The commune and usage 7 lie outside the test range and are never deleted, so their inserts
    // skip an existing row instead of failing. Every other insert uses ids from the range, which
    // were cleared just before.
    exec(
      "insert into communes (codecommune, nom) values ('99920', 'Commune test') on conflict do nothing",
      "insert into agri_usages (idusage, description, categorieusage) select 7, 'Irrigation', 1 where not exists (select 1 from agri_usages where idusage = 7)",
      "insert into agri_enquetes (id, libelle, annee, typeenquete) values (920001, 'Enquete test', 2023, 1), (920002, 'Enquete reference', 2022, 1)",
      "insert into intervenants (codeintervenant, nom, codecommune, typestructure) values (920001, 'Preleveur test', '99920', 2)",
      "insert into agri_exploitations (codeexploitation, codification, codegestionnaire) values (920001, 'EXP-920001', 920001), (920009, 'EXP-920009', 920001)",
      "insert into aep_uge (codeuge, identifiant, nom) values (920001, 'UGE-920001', 'UGE test'), (920002, 'SUGE-920002', 'Sous-UGE test')",
      "insert into aep_installations (codeinstallation, identifiant, nom, codecommune, codeuge, codesousuge) values (920001, 'PT-920001', 'Point test', '99920', 920001, 920002)",
      "insert into agri_prel (codeinstallation, typeprelevement) values (920001, 1)",
      "insert into agri_exploitations_points_prelevements (codeexploitation, codeinstallation, codeetat) values (920001, 920001, 1)",
      "insert into agri_declarations_pt_prel (enqueteid, codeexploitation, codeinstallation, codeetat) values (920001, 920001, 920001, 1)",
      "insert into agri_declarations (id, codeexploitation, enqueteid, derniereetape) values (920001, 920001, 920001, 3)",
      "insert into agri_cultures (cid, libelle) values (920001, 'Mais')",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, anneeencours, idusage, idculture, surface, volumedemandeannuel, volumeajuste)
         values (920001, 920001, 920001, 920001, 2023, false, 7, 920001, 10, 5000, false),
                (920002, 920001, 920001, 920001, 2022, true, 7, 920001, 10, 4200, false),
                (920003, 920001, 920002, 920002, 2022, false, 7, 920001, 5, 3000, true)""",
      """insert into agri_prel_volumes (codeinstallation, idexploitation, idenquete, idusageprevi, anneedemande, volumeattribue, volumeautorise)
         values (920001, 920001, 920001, 920001, 2023, 4000, 3500)""",
      "insert into mat_divers (id, code, noserie) values (920001, 'POMPE-1', 'SP1'), (920002, 'COMPTEUR-1', 'SC1')",
      "insert into mat_pompes (id, debitmaxi, debitfonctionnement) values (920001, 50, 40)",
      "insert into mat_comptages (codeinstallation, coefflecture) values (920002, 2)",
      """insert into mat_divers_situations (id, codesite, typesite, datesituation) values
         (920001, 920001, 7, '2020-01-01'), (920002, 920001, 8, '2020-01-01')""",
      """insert into mat_chroniques (idmateriel, typemateriel, datemesure, mesure, typemesure) values
         (920002, 'divers', '2022-01-02', 100, 2), (920002, 'divers', '2022-06-30', 160, 2), (920002, 'divers', '2022-12-30', 200, 2)""")
  }
}
