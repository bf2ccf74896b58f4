/*
 * Each test first forces `outside`, writes rows under fresh keys, then reads them back through a
 * DAO taken from `TestApp` or an RPC call, and compares. Keys come from `nextId` (the column's
 * maximum plus one) or from the random `unique` suffix, so the new rows don't clash with rows
 * already stored. The tables may hold other rows, so most reads are checked with `contains` or by
 * filtering on the new key rather than by full equality. The companion object holds the helpers
 * the tests share, and all of them use the one `Database` from `TestApp`.
 */
import java.io.File
import java.util.UUID

import anorm._
import domain.edition.installation.util.EditionInstallationUtil
import domain.input.{ContributorInput, QualitometerContributorLinkInput, QualitometerNetworkLinkInput}
import fr.belrabex.outside.OutsideServices
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.UserRouting
import fr.belrabex.rpc.file.FileRPC
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object OutsideServicesTest {
  /** The stand-in, constructed (and so serving its routing keys) before a test sends anything. */
  lazy val outside: OutsideServices = TestApp.instance[OutsideServices]

  /**
   * Runs one statement on a connection that `withConnection` closes when the block ends, and drops
   * the row count.
   */
  def update(sql: SimpleSql[Row]): Unit = TestApp.instance[Database].withConnection { implicit c => sql.executeUpdate() }

  def nextId(table: String, column: String): Int = TestApp.instance[Database].withConnection { implicit c =>
    // `#$` splices the table and column names into the SQL text unbound. `coalesce` turns the
    // maximum of an empty table into 0, so the first id there is 1; with ids 1 to 41 present it
    // gives 42.
    SQL"select coalesce(max(#$column), 0)::integer + 1 from #$table".as(SqlParser.scalar[Int].single)
  }

  /**
   * Eight characters of a random UUID, so codes and logins built from it are very unlikely to be
   * in use already.
   */
  def unique: String = UUID.randomUUID().toString.take(8)
}

class OutsideServicesTest {
  import OutsideServicesTest._

  @Test def contactReadGivesTheContactOfTheId(): Unit = {
    outside
    val id = nextId("contacts", "codecontact")
    update(SQL"insert into contacts (codecontact, nom, email) values ($id, ${"Contact " + id}, ${"c" + id + "@example.org"})")
    // The second contact has no email set, so its read must give `None` rather than an empty
    // string.
    update(SQL"insert into contacts (codecontact, nom) values (${id + 1}, ${"Contact " + (id + 1)})")
    val contacts = TestApp.instance[dao.rpc.ContactDaoRPC]
    assertEquals(model.Contact("Contact " + id, Some("c" + id + "@example.org")), contacts.getContact(id))
    assertEquals(model.Contact("Contact " + (id + 1), None), contacts.getContact(id + 1))
  }

  @Test def contributorAllReadGivesTheContributors(): Unit = {
    outside
    val id = nextId("intervenants", "codeintervenant")
    // Both contributors are written in one statement; both must be among all contributors,
    // whatever else the table holds.
    update(SQL"insert into intervenants (codeintervenant, nom) values ($id, 'Labo A'), (${id + 1}, 'Labo B')")
    val all = TestApp.instance[dao.rpc.ContributorDao].getAll()
    assertTrue(all.contains(ContributorInput(id, Some("Labo A"))))
    assertTrue(all.contains(ContributorInput(id + 1, Some("Labo B"))))
  }

  /**
   * Adds a label under the given field of the shared code table and returns its new code; the HER,
   * qualification and status tests differ only in the field.
   */
  def sandreCode(field: String, name: String): Int = {
    val code = nextId("codes_sandre", "code")
    update(SQL"insert into codes_sandre (champ, code, libelle) values ($field, $code, $name)")
    code
  }

  @Test def herAllReadGivesTheHydroEcoregions(): Unit = {
    outside
    val code = sandreCode("HER", "Massif central sud")
    assertTrue(TestApp.instance[dao.rpc.HERDao].getAll().contains(domain.HER(code, "Massif central sud")))
  }

  @Test def qualificationAllReadGivesTheQualifications(): Unit = {
    outside
    val code = sandreCode("ANALYSES.QUALIFICATION", "Correcte")
    assertTrue(TestApp.instance[dao.rpc.QualificationDao].getAll().contains(domain.Qualification(code, "Correcte")))
  }

  @Test def statusAllReadGivesTheStatuses(): Unit = {
    outside
    val code = sandreCode("ANALYSES.STATUT", "Donnee controlee")
    assertTrue(TestApp.instance[dao.rpc.StatusDao].getAll().contains(domain.Status(code, "Donnee controlee")))
  }

  /** A plain parameter and a parameter calculated from it; returns both. */
  def parameters(): Seq[domain.Parameter] = {
    val (plain, calculated) = ("P" + unique, "C" + unique)
    update(SQL"insert into analyses_parametres (code, nom) values ($plain, 'Nitrates')")
    // The calculated parameter stores its formula and the code it derives from, so both come back
    // as `Some` in the expected value, while the plain parameter has `None` for both.
    update(SQL"insert into analyses_parametres (code, nom, calcul, codeparametrecalcule) values ($calculated, 'Somme', ${plain + "*2"}, $plain)")
    Seq(domain.Parameter(plain, "Nitrates"), domain.Parameter(calculated, "Somme", Some(plain + "*2"), Some(plain)))
  }

  @Test def parameterAllReadGivesEveryParameter(): Unit = {
    outside
    val inserted = parameters()
    val all = TestApp.instance[dao.rpc.ParameterDao].getAll()
    assertTrue(inserted.forall(all.contains))
  }

  @Test def parameterCalculateAllReadGivesOnlyTheCalculatedParameters(): Unit = {
    outside
    val Seq(plain, calculated) = parameters()
    val calculate = TestApp.instance[dao.rpc.ParameterDao].getCalculateParameters()
    assertTrue(calculate.contains(calculated))
    // The plain parameter has no formula, so the calculate reader must leave it out.
    assertFalse(calculate.contains(plain))
  }

  @Test def supportAllReadGivesTheSupports(): Unit = {
    outside
    val code = "S" + unique
    update(SQL"insert into analyses_supports (code, nom) values ($code, 'Eau')")
    assertTrue(TestApp.instance[dao.rpc.SupportDao].getAll().contains(domain.Support(code, "Eau")))
  }

  @Test def unitAllReadGivesTheUnitsWithTheirSymbol(): Unit = {
    outside
    val (mg, none) = ("U" + unique, "U" + unique)
    // The null symbol in the second row checks that the reader maps it to `None`.
    update(SQL"insert into analyses_unites (code, nom, symbole) values ($mg, 'milligramme par litre', 'mg/L'), ($none, 'sans unite', null)")
    val all = TestApp.instance[dao.rpc.UnitDao].getAll()
    assertTrue(all.contains(domain.Unit(mg, "milligramme par litre", Some("mg/L"))))
    assertTrue(all.contains(domain.Unit(none, "sans unite", None)))
  }

  @Test def watershedAllReadGivesTheWatersheds(): Unit = {
    outside
    val id = nextId("bassins_versants", "codebv")
    update(SQL"insert into bassins_versants (codebv, nom) values ($id, 'Loire amont')")
    assertTrue(TestApp.instance[dao.rpc.WatershedDao].getAll().contains(domain.Watershed(id, "Loire amont")))
  }

  @Test def piezometerReadGivesThePiezometerOfTheCode(): Unit = {
    outside
    val id = nextId("piezometres", "codepiezometre")
    val code = "BSS" + unique
    update(SQL"insert into piezometres (codepiezometre, codebss, nom) values ($id, $code, 'Puits')")
    // The piezometer is asked for by its BSS code and must come back with the numeric id as well.
    assertEquals(domain.Piezometer(id, code), TestApp.instance[dao.rpc.PiezometerDao].get(code))
  }

  @Test def piezometerIdReadGivesThePiezometerOfTheId(): Unit = {
    outside
    val id = nextId("piezometres", "codepiezometre")
    val code = "BSS" + unique
    update(SQL"insert into piezometres (codepiezometre, codebss, nom) values ($id, $code, 'Forage')")
    // Same lookup as by code, but by numeric id together with the login `admin`.
    assertEquals(domain.Piezometer(id, code), TestApp.instance[dao.rpc.PiezometerDao].get(id, "admin"))
  }

  @Test def qualitometerContributorLinkAllReadGivesTheLinks(): Unit = {
    outside
    // The station id is taken from the link table itself, so no earlier link shares it and the
    // filter below keeps only this row.
    val station = nextId("lien_qualito_intervenants", "codequalitometre")
    val start = new DateTime(2020, 3, 1, 0, 0)
    update(SQL"""insert into lien_qualito_intervenants (codequalitometre, codeintervenant, referenceinterne, typeintervenant, datedebut)
                 values ($station, 7, 'REF-7', 2, ${start.toDate})""")
    val links = TestApp.instance[dao.rpc.ContributorLinkDao].getAll().filter(_.idStation == station)
    // Dates are compared as milliseconds, and the missing end date must read as `None`.
    assertEquals(Seq((7, Some("REF-7"), Some(2), Some(start.getMillis), None)),
      links.map(l => (l.idContributor, l.internalReference, l.contributorType, l.startDate.map(_.getMillis), l.endDate)))
  }

  @Test def qualitometerNetworkLinkAllReadGivesTheLinks(): Unit = {
    outside
    val station = nextId("lien_qualito_reseaux", "codequalitometre")
    update(SQL"insert into lien_qualito_reseaux (codequalitometre, codereseau) values ($station, 3), ($station, 4)")
    assertEquals(Seq(3, 4), TestApp.instance[dao.rpc.NetworkLinkDao].getAll().filter(_.idStation == station).map(_.idNetwork))
  }

  @Test def userSiteAvailableGivesTheUsersSitesOfTheType(): Unit = {
    outside
    val login = "u" + unique
    update(SQL"""insert into utilisateurs_stations (login, identifiant, typestation)
                 values ($login, '3', 'DISTRIBUTION'), ($login, '5', 'DISTRIBUTION'), ($login, '9', 'PIEZO')""")
    val users = TestApp.instance[dao.rpc.UserDao]
    // Only the two rows of the asked type come back, as strings, in insert order; the PIEZO row is
    // left out.
    assertEquals(Seq("3", "5"), users.getAvailableStation(login, "DISTRIBUTION"))
    // An unknown login gives an empty list, not an error.
    assertEquals(Seq(), users.getAvailableStation("nobody-" + login, "DISTRIBUTION"))
  }

  @Test def userCheckAllowSitesGivesTheUsersSites(): Unit = {
    outside
    val login = "u" + unique
    update(SQL"insert into utilisateurs (login, password, nbessaisconnexion) values ($login, 'pw', 0)")
    update(SQL"insert into utilisateurs_stations (login, identifiant, typestation) values ($login, '9', 'PIEZO')")
    // Sends the login on the user-check routing key through a new producer and waits at most one
    // minute for the JSON reply.
    def check(login: String): JsValue = Await.result(new Producer {}.sendRPC[JsValue](UserRouting.USER_CHECK_ALLOW_SITES,
      Json.obj("login" -> login).toString), 1.minute)
    assertEquals(Json.obj("login" -> login, "sites" -> Json.arr(Json.obj("id" -> "9", "type" -> "PIEZO"))), check(login))
    // A login with no user row is answered with an `error` of 404.
    assertEquals(Json.obj("error" -> 404), check("nobody-" + login))
    // Its value is not checked; only that the call returns without throwing.
    TestApp.instance[dao.rpc.UserDaoRPC].checkAllowSites(login)
  }

  @Test def compressPictureGivesTheUrlOfThePictureAtItsRate(): Unit = {
    outside
    // The space in the file name becomes an underscore and the rate 0.1 follows `taux`; only the
    // end of the URL is checked.
    assertTrue(EditionInstallationUtil.compressPicture("photo station.jpg").endsWith("/api/files/compressPicture/photo_station.jpg/taux/0.1"))
  }

  @Test def stationPicturesGivesThePicturesOfTheStation(): Unit = {
    val code = "BSS" + unique
    val dir = outside.picturesDirectory
    dir.mkdirs()
    // Names start with the lower-cased code and an underscore; the third file only contains the
    // code after `other` and must not be listed.
    val names = Seq(code.toLowerCase + "_1_1.jpg", code.toLowerCase + "_2_0.png")
    (names :+ ("other" + code.toLowerCase + "_1_1.jpg")).foreach(name => new File(dir, name).createNewFile())
    val pictures = TestApp.instance[FileRPC].getStationPictures(code)
    // The two matching pictures come back in the order listed here, the `.jpg` before the `.png`.
    assertEquals(names, pictures.map(_.name))
    // Each URL ends with the PHOTOS folder and the name, and each update date equals the file's
    // own modification time.
    assertTrue(pictures.forall(p => p.url.endsWith("/PHOTOS/" + p.name) && p.updateDate == new File(dir, p.name).lastModified))
  }
}
