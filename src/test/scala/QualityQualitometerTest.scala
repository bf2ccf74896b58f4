/*
 * Exercises the qualitometer requests of the quality service end to end: each test builds its own
 * qualitometers with createQualitometer, sends a request keyed by a QualityRouting constant
 * through send, and checks the JSON reply. Where a reply says little, it is cross-checked against
 * database rows through count. Error replies come back as a JSON object whose error field holds an
 * HTTP-style status: 400 for a message missing a required field and 404 for an unknown code or id.
 * Codes come from unique and nextId so tests can share one database, which is why replies that
 * list every qualitometer are checked with contains rather than equality.
 */
import anorm._
import fr.belrabex.rabbitmq.api.constant.QualityRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/** The qualitometers of the quality service, their links and points, on qualitometers made by each test. */
class QualityQualitometerTest {
  import QualityTestData._

  /**
   * Turns a reply that is a JSON array of qualitometers into their id values, in reply order; as
   * throws if the reply is not an array or an element lacks an integer id, so an error object
   * fails the test here instead of reading as an empty list.
   */
  private def ids(reply: JsValue): Seq[Int] = reply.as[Seq[JsValue]].map(q => (q \ "id").as[Int])

  /**
   * Runs a query that yields one integer on a connection borrowed from the app's Database; single
   * fails unless exactly one row comes back, and callers cast count(*) to integer to match the
   * scalar[Int] parser.
   */
  private def count(sql: SimpleSql[Row]): Int =
    TestApp.instance[Database].withConnection { implicit c => sql.as(SqlParser.scalar[Int].single) }

  @Test def createGivesANewIdToEachQualitometer(): Unit = {
    // createQualitometer takes the qualitometer fields and the link fields as two separate objects
    // and returns the new id with its code; here the first qualitometer gets a name and two
    // network links.
    val (first, code) = createQualitometer(Json.obj("name" -> "Spring"), Json.obj("link_networks" -> Seq(5, 6)))
    val (second, _) = createQualitometer()
    // Ids are handed out one after another, so the second creation is expected to get the first id
    // plus one.
    assertEquals(first + 1, second)
    // The id read needs a user field besides the id, and the code it returns must be the one
    // createQualitometer gave back.
    assertEquals(code, (send(QUALITOMETER_ID_READ, Json.obj("id" -> first, "user" -> "tester")) \ "code").as[String])
    // Each of the two network links becomes one lien_qualito_reseaux row keyed by the qualitometer
    // id.
    assertEquals(2, count(SQL"select count(*)::integer from lien_qualito_reseaux where codequalitometre = $first"))
    // A qualitometer without a code is refused with 400 instead of being given an id.
    assertEquals(400, (send(QUALITOMETER_CREATE, Json.obj("qualitometer" -> Json.obj("name" -> "no code"))) \ "error").as[Int])
  }

  @Test def readGivesTheQualitometerOfTheCodeOr404(): Unit = {
    val (id, code) = createQualitometer(Json.obj("name" -> "Spring"))
    // Lookup here is by code, not by id.
    val reply = send(QUALITOMETER_READ, Json.obj("code" -> code))
    assertEquals(id, (reply \ "id").as[Int])
    assertEquals("Spring", (reply \ "name").as[String])
    // A prefix followed by unique gives a code no qualitometer has, hence 404.
    assertEquals(404, (send(QUALITOMETER_READ, Json.obj("code" -> ("none" + unique))) \ "error").as[Int])
    // A message with an id but no code is malformed for this request, so the reply is 400 rather
    // than 404.
    assertEquals(400, (send(QUALITOMETER_READ, Json.obj("id" -> id)) \ "error").as[Int])
  }

  @Test def idReadGivesTheQualitometerOfTheIdOr404(): Unit = {
    val (id, code) = createQualitometer()
    assertEquals(code, (send(QUALITOMETER_ID_READ, Json.obj("id" -> id, "user" -> "tester")) \ "code").as[String])
    // id + 1000 is taken to be an id not yet in use, since ids grow by one per creation.
    assertEquals(404, (send(QUALITOMETER_ID_READ, Json.obj("id" -> (id + 1000), "user" -> "tester")) \ "error").as[Int])
  }

  @Test def userListGivesTheQualitometersOfTheUserSites(): Unit = {
    val (id, _) = createQualitometer()
    val (other, _) = createQualitometer()
    val login = "q" + unique
    // One station row for this id with typestation quality limits the login's list to exactly this
    // qualitometer; identifiant holds the id as text.
    update(SQL"insert into utilisateurs_stations (login, identifiant, typestation) values ($login, ${id.toString}, 'quality')")
    assertEquals(Seq(id), ids(send(QUALITOMETER_USERLIST, Json.obj("user" -> login))))
    val all = "q" + unique
    // The identifiant ALL grants every quality station, so this login's list holds both new
    // qualitometers among others, hence contains rather than equality.
    update(SQL"insert into utilisateurs_stations (login, identifiant, typestation) values ($all, 'ALL', 'quality')")
    val ofAll = ids(send(QUALITOMETER_USERLIST, Json.obj("user" -> all)))
    assertTrue(ofAll.contains(id) && ofAll.contains(other))
  }

  @Test def allReadGivesEveryQualitometer(): Unit = {
    val (id, _) = createQualitometer()
    assertTrue(ids(send(QUALITOMETER_ALL_READ, Json.obj("user" -> "tester"))).contains(id))
    // Without a user the request is refused with 400.
    assertEquals(400, (send(QUALITOMETER_ALL_READ, Json.obj()) \ "error").as[Int])
  }

  @Test def codesAllReadGivesEveryCode(): Unit = {
    val (_, code) = createQualitometer()
    // The reply is a bare JSON array of code strings.
    assertTrue(send(QUALITOMETER_CODES_ALL_READ, Json.obj()).as[Seq[String]].contains(code))
  }

  @Test def typesReadGivesTheTypesInUse(): Unit = {
    // The first argument of createQualitometer overrides default qualitometer fields; here it sets
    // type 7.
    createQualitometer(Json.obj("qualitometerType" -> 7))
    // Types come back as JSON numbers read as Double, so 7 is looked for as 7.0.
    assertTrue(send(QUALITOMETER_TYPES_READ, Json.obj()).as[Seq[Double]].contains(7.0))
  }

  @Test def updateChangesTheQualitometerAndItsLinks(): Unit = {
    val (id, code) = createQualitometer(Json.obj("name" -> "Old"), Json.obj("link_networks" -> Seq(5)))
    // An update message carries the whole qualitometer, with its id and code, beside the new link
    // lists.
    val changed = Json.obj("qualitometer" -> Json.obj("id" -> id, "code" -> code, "name" -> "New"), "link_networks" -> Seq(8, 9))
    // The update count is 1, one qualitometer changed.
    assertEquals(1, (send(QUALITOMETER_UPDATE, changed) \ "update").as[Int])
    assertEquals("New", (send(QUALITOMETER_READ, Json.obj("code" -> code)) \ "name").as[String])
    // The networks sent replace the old ones: 8 and 9 are now linked, and the next check shows
    // network 5 is gone.
    assertEquals(2, count(SQL"select count(*)::integer from lien_qualito_reseaux where codequalitometre = $id and codereseau in (8, 9)"))
    assertEquals(0, count(SQL"select count(*)::integer from lien_qualito_reseaux where codequalitometre = $id and codereseau = 5"))
  }

  @Test def linksUpdateReplacesTheLinksGiven(): Unit = {
    // links is passed by name so the qualitometer fields keep their defaults.
    val (id, _) = createQualitometer(links = Json.obj("link_networks" -> Seq(5), "link_watermasses" -> Seq("ME1")))
    // Sending networks 6 and 7 reports 2, one for each link written.
    assertEquals(2, (send(QUALITOMETER_LINKS_UPDATE, Json.obj("id" -> id, "link_networks" -> Seq(6, 7))) \ "update").as[Int])
    assertEquals(2, count(SQL"select count(*)::integer from lien_qualito_reseaux where codequalitometre = $id"))
    // Link kinds absent from the message are left alone: the ME1 water mass link made at creation
    // is still there.
    assertEquals(1, count(SQL"select count(*)::integer from lien_qualito_masse_eau where codequalitometre = $id and code_me = 'ME1'"))
    // Without the qualitometer id the message is refused.
    assertEquals(400, (send(QUALITOMETER_LINKS_UPDATE, Json.obj("link_networks" -> Seq(6))) \ "error").as[Int])
  }

  @Test def deleteRemovesTheQualitometer(): Unit = {
    val (id, code) = createQualitometer(links = Json.obj("link_networks" -> Seq(5)))
    // Deleting reports one qualitometer removed, and its network links go with it.
    assertEquals(1, (send(QUALITOMETER_DELETE, Json.obj("id" -> id)) \ "delete").as[Int])
    assertEquals(404, (send(QUALITOMETER_READ, Json.obj("code" -> code)) \ "error").as[Int])
    assertEquals(0, count(SQL"select count(*)::integer from lien_qualito_reseaux where codequalitometre = $id"))
    // A second delete of the same id finds nothing and reports 0 rather than an error.
    assertEquals(0, (send(QUALITOMETER_DELETE, Json.obj("id" -> id)) \ "delete").as[Int])
  }

  @Test def dataDeleteRemovesTheOperationsSamplesAndAnalyses(): Unit = {
    val (id, code) = createQualitometer()
    // The qualitometer gets one operation and one sample on the same date, and analysesTable gives
    // it its own analyses table.
    sample(id, operation(id, "2020-03-05"), "2020-03-05")
    analysesTable(code)
    // The reply counts what the data delete removed; the data made above gives 2.
    assertEquals(2, (send(QUALITOMETER_DATA_DELETE, Json.obj("id" -> id)) \ "delete").as[Int])
    assertEquals(Seq(), send(STATION_QUALITOMETER_OPERATION_ALL_READ, Json.obj("id" -> id)).as[Seq[JsValue]])
    // The analyses table is named analyses_ followed by the lower-cased code; once the data delete
    // drops it, information_schema no longer lists it.
    assertEquals(0, count(SQL"select count(*)::integer from information_schema.tables where table_name = ${"analyses_" + code.toLowerCase}"))
    // Only the data goes: the qualitometer itself can still be read by its code.
    assertEquals(code, (send(QUALITOMETER_READ, Json.obj("code" -> code)) \ "code").as[String])
  }

  @Test def watermassReadGivesTheWaterMassOfTheQualitometerOr404(): Unit = {
    val watermass = "ME" + unique
    // The water mass is inserted straight into masses_eaux under a unique code, so the label read
    // back is the one set here.
    update(SQL"insert into masses_eaux (code_me, libelle, code_europeen) values ($watermass, 'Chalk', 'EU1')")
    val (id, _) = createQualitometer(links = Json.obj("link_watermasses" -> Seq(watermass)))
    val reply = send(QUALITOMETER_WATERMASS_READ, Json.obj("id" -> id))
    // The reply reports code_me as codeMe and libelle as label.
    assertEquals(watermass, (reply \ "codeMe").as[String])
    assertEquals("Chalk", (reply \ "label").as[String])
    // A fresh qualitometer with no water mass link gives 404.
    assertEquals(404, (send(QUALITOMETER_WATERMASS_READ, Json.obj("id" -> createQualitometer()._1)) \ "error").as[Int])
  }

  @Test def pointCreateNumbersThePointsOfTheQualitometer(): Unit = {
    val (id, _) = createQualitometer()
    // A point names its qualitometer through codequalitometre; depth and comment are optional.
    val point = Json.obj("codequalitometre" -> id, "startDepth" -> 2.5, "comment" -> "well")
    // Points are numbered per qualitometer from 1, so the same message sent twice gives codepoint
    // 1, then 2.
    assertEquals(1, (send(QUALITOMETER_POINT_CREATE, point) \ "codepoint").as[Int])
    assertEquals(2, (send(QUALITOMETER_POINT_CREATE, point) \ "codepoint").as[Int])
    // Without codequalitometre the point is refused.
    assertEquals(400, (send(QUALITOMETER_POINT_CREATE, Json.obj("comment" -> "no station")) \ "error").as[Int])
  }

  @Test def pointReadGivesThePointsOfTheQualitometer(): Unit = {
    val (id, _) = createQualitometer()
    send(QUALITOMETER_POINT_CREATE, Json.obj("codequalitometre" -> id, "comment" -> "first"))
    send(QUALITOMETER_POINT_CREATE, Json.obj("codequalitometre" -> id, "comment" -> "second"))
    val points = send(QUALITOMETER_POINT_READ, Json.obj("id" -> id)).as[Seq[JsValue]]
    // The comments are compared as a set, so the order in which points come back does not matter.
    assertEquals(Set("first", "second"), points.map(p => (p \ "comment").as[String]).toSet)
  }

  @Test def locationAllReadGivesTheCoordinatesOfThePoints(): Unit = {
    val (id, _) = createQualitometer()
    send(QUALITOMETER_POINT_CREATE, Json.obj("codequalitometre" -> id))
    // Coordinates are written straight into qualitometres_points for every point of this
    // qualitometer, here only point 1.
    update(SQL"update qualitometres_points set x = 651000, y = 6862000 where codequalitometre = $id")
    val locations = send(QUALITOMETER_LOCATION_ALL_READ, Json.obj("id" -> id)).as[Seq[JsValue]]
    // Each location gives the point number with its x and y; one point yields exactly one entry.
    assertEquals(Seq((1, 651000.0, 6862000.0)), locations.map(l => ((l \ "point").as[Int], (l \ "x").as[Double], (l \ "y").as[Double])))
  }

  @Test def watershedReadGivesTheQualitometersOfTheWatershed(): Unit = {
    // Taking the next codebassinversant from nextId and adding 1000 gives a watershed code no
    // other qualitometer has, so only the one made here matches.
    val watershed = nextId("qualitometres", "codebassinversant") + 1000
    val (id, _) = createQualitometer(Json.obj("watershed" -> watershed))
    createQualitometer()
    // The second qualitometer, made without this watershed, must not appear.
    assertEquals(Seq(id), ids(send(QUALITOMETER_WATERSHED_READ, Json.obj("id" -> watershed))))
  }

  @Test def byWatermassReadGivesTheQualitometersOfTheWaterMass(): Unit = {
    val watermass = "ME" + unique
    // Unlike the water mass read test, no masses_eaux row is made here; the link alone decides the
    // result.
    val (id, _) = createQualitometer(links = Json.obj("link_watermasses" -> Seq(watermass)))
    createQualitometer()
    assertEquals(Seq(id), ids(send(QUALITOMETER_BY_WATERMASS_READ, Json.obj("code" -> watermass))))
  }

  @Test def contactUpdateSetsTheContact(): Unit = {
    val (id, code) = createQualitometer()
    // Setting contact 42 reports one row updated, and the read shows 42.
    assertEquals(1, (send(QUALITOMETER_CONTACT_UPDATE, Json.obj("id" -> id, "contact" -> 42)) \ "update").as[Int])
    assertEquals(42, (send(QUALITOMETER_READ, Json.obj("code" -> code)) \ "contact").as[Int])
    // An unknown id updates nothing and reports 0, not 404.
    assertEquals(0, (send(QUALITOMETER_CONTACT_UPDATE, Json.obj("id" -> (id + 1000), "contact" -> 42)) \ "update").as[Int])
  }

  @Test def localisationUpdateSetsTheCoordinates(): Unit = {
    val (id, code) = createQualitometer()
    // x, y and projection are set together in one message and read back unchanged.
    assertEquals(1, (send(QUALITOMETER_LOCALISATION_UPDATE, Json.obj("id" -> id, "x" -> 2.35, "y" -> 48.85, "projection" -> 4)) \ "update").as[Int])
    val reply = send(QUALITOMETER_READ, Json.obj("code" -> code))
    assertEquals((2.35, 48.85, 4), ((reply \ "x").as[Double], (reply \ "y").as[Double], (reply \ "projection").as[Int]))
  }

  @Test def geoOutputGivesTheCoordinatesOfEveryQualitometer(): Unit = {
    // Coordinates can also be given at creation.
    val (id, _) = createQualitometer(Json.obj("x" -> 1.5, "y" -> 43.6, "projection" -> 4))
    // The geo output lists every qualitometer, so the one made here is picked by id; get fails the
    // test if it is missing.
    val reply = send(STATION_QUALITOMETER_GEO_OUTPUT, Json.obj("user" -> "tester")).as[Seq[JsValue]].find(q => (q \ "id").as[Int] == id).get
    // A delta of 0 demands exactly the double that was sent.
    assertEquals(43.6, (reply \ "y").as[Double], 0)
  }

  @Test def byIdsReadGivesTheQualitometersOfTheIds(): Unit = {
    val (first, _) = createQualitometer()
    createQualitometer()
    val (third, _) = createQualitometer()
    // Only the ids asked for come back, in the order given, which is also id order; the
    // qualitometer in between is left out.
    assertEquals(Seq(first, third), ids(send(STATION_QUALITOMETER_BY_IDS_READ, Json.obj("ids" -> Seq(first, third)))))
  }

  @Test def producersReadGivesTheProducersOfTheOperations(): Unit = {
    val (id, _) = createQualitometer()
    operation(id, "2020-03-05")
    operation(id, "2020-04-05")
    // Producer codes are set in SQL to the operation code plus 40, so operations 1 and 2 give
    // producers 41 and 42.
    update(SQL"update qualitometres_points_operations set codeproducteur = codeoperation + 40 where codequalitometre = $id")
    val reply = send(STATION_QUALITOMETER_PRODUCERS_READ, Json.obj("ids" -> Seq(id))).as[Seq[JsValue]]
    // The reply has one entry per qualitometer asked for, listing its producers as numbers.
    assertEquals(Seq(Seq(41.0, 42.0)), reply.map(p => (p \ "producers").as[Seq[Double]]))
  }

  @Test def networkLinkAllReadGivesTheLinksOfTheQualitometers(): Unit = {
    val (id, _) = createQualitometer(links = Json.obj("link_networks" -> Seq(5, 6)))
    // The reply holds the links of every qualitometer, so it is filtered down to this one by
    // idStation.
    val networks = send(QUALITOMETER_NETWORK_LINK_ALL_READ, Json.obj()).as[Seq[JsValue]].filter(l => (l \ "idStation").as[Int] == id)
    // Network ids keep creation order, 5 then 6.
    assertEquals(Seq(5, 6), networks.map(l => (l \ "idNetwork").as[Int]))
  }

  @Test def byTaxonReadGivesTheQualitometersWithAnalysesOfTheTaxon(): Unit = {
    val (id, code) = createQualitometer()
    val (other, otherCode) = createQualitometer()
    analysesTable(code)
    analysesTable(otherCode)
    // Only the first qualitometer's analyses table gets a row with parameter 9876; #$ splices the
    // quoted table name into the SQL as text, because a table name cannot be a bound parameter,
    // while $id stays bound.
    update(SQL"""insert into #${"\"analyses_" + code.toLowerCase + "\""} (numanalyse, numprelevement, codequalitometre, codeparametre)
                 values (1, 1, $id, '9876')""")
    val reply = send(QUALITOMETER_BY_TAXON_READ, Json.obj("code" -> "9876")).as[Seq[JsValue]]
    // The second qualitometer has an analyses table too but no row for this parameter, so it must
    // be left out.
    assertTrue(ids(Json.toJson(reply)).contains(id))
    assertFalse(ids(Json.toJson(reply)).contains(other))
    // Each match carries its code beside its id.
    assertEquals(code, (reply.find(q => (q \ "id").as[Int] == id).get \ "code").as[String])
  }
}
