/*
 * Tests the parameter selections of the quality service: named selections grouped by a numeric
 * list type, which may sit under a parent and each hold numbered parameters. Every change goes
 * through one SELECTION_UPDATE message, a JSON array of SELECTION and SELECTION_PARAMETER entries
 * whose updateType is INSERT, UPDATE or DELETE. The reply counts the entries applied. selection
 * and parameter build those entries, twoSelections uses them to make a parent and a child, and
 * listType picks a fresh type so tests keep out of each other's selections.
 */
import QualityAnalysisTestData.{send, unique}
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}

class QualitySelectionTest {

  /**
   * parentCode is written as JSON null when parent is None, and default is false on every entry
   * built here.
   */
  def selection(updateType: String, code: String, listType: Double, parent: Option[String] = None): JsObject =
    Json.obj("dataType" -> "SELECTION", "selectionInput" -> Json.obj("updateType" -> updateType, "code" -> code,
      "name" -> ("Selection " + code), "listType" -> listType, "parentCode" -> parent, "default" -> false))

  /**
   * num stays null on inserts, where the service numbers the parameters, and is given on deletes
   * to name the parameter to remove; the unit is fixed to 162.
   */
  def parameter(updateType: String, code: String, parameterCode: String, num: Option[Int] = None): JsObject =
    Json.obj("dataType" -> "SELECTION_PARAMETER", "selectionParameterInput" -> Json.obj("updateType" -> updateType,
      "code" -> code, "num" -> num, "parameterCode" -> parameterCode, "unitCode" -> "162"))

  /** Two selections of a new list type, the second a child of the first, each with parameters; returns their codes. */
  def twoSelections(listType: Double): (String, String) = {
    // unique keeps both codes new.
    val (parent, child) = ("P" + unique, "C" + unique)
    // Five entries give update 5: two selections and three parameters, the parent's two numbered 1
    // and 2 in insert order and the child's one numbered 1.
    assertEquals(Json.obj("update" -> 5), send(QualityRouting.SELECTION_UPDATE, Json.arr(
      selection("INSERT", parent, listType), selection("INSERT", child, listType, Some(parent)),
      parameter("INSERT", parent, "1340"), parameter("INSERT", parent, "1301"), parameter("INSERT", child, "1335"))))
    (parent, child)
  }

  /**
   * A list type built from the last six digits of the clock plus 1000, so each call is very likely
   * to give a type no other test uses.
   */
  def listType: Double = (System.nanoTime % 1000000).toDouble + 1000

  @Test def selectionsOfAListTypeAreTheOnesOfThatType(): Unit = {
    // Two adjacent list types, each given its own parent and child.
    val (first, second) = (listType, listType + 1)
    val (parent, child) = twoSelections(first)
    twoSelections(second)
    val found = send(QualityRouting.SELECTION_ALL_READ, Json.obj("listType" -> first)).as[Seq[JsValue]]
    // Only the first type's two selections come back, parent first; the parent's parentCode is
    // absent and the child's names its parent.
    assertEquals(Seq(parent -> None, child -> Some(parent)),
      found.map(s => ((s \ "code").as[String], (s \ "parentCode").asOpt[String])))
    // Without a listType every selection of every type is listed.
    val all = send(QualityRouting.SELECTION_ALL_READ, Json.obj()).as[Seq[JsValue]].map(s => (s \ "code").as[String])
    assertTrue(Seq(parent, child).forall(all.contains))
  }

  @Test def selectionParametersListTheChildParametersUnderTheParent(): Unit = {
    val (parent, child) = twoSelections(listType)
    val found = send(QualityRouting.SELECTION_PARAMETER_ALL_READ, Json.obj("code" -> parent)).as[Seq[JsValue]]
    // The parent's parameters come first, numbered in insert order, followed by the child's under
    // childCode with numbering starting again at 1.
    assertEquals(Seq((parent, None, 1, "1340"), (parent, None, 2, "1301"), (parent, Some(child), 1, "1335")),
      found.map(p => ((p \ "code").as[String], (p \ "childCode").asOpt[String], (p \ "num").as[Int],
        (p \ "parameterCode").as[String])))
    // The selection code is required.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.SELECTION_PARAMETER_ALL_READ, Json.obj()))
  }

  @Test def updateSelectionsRenamesAndDeletes(): Unit = {
    val kind = listType
    val (parent, child) = twoSelections(kind)
    // An UPDATE entry renames the child and sets its default, counting as one change.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.SELECTION_UPDATE, Json.arr(
      Json.obj("dataType" -> "SELECTION", "selectionInput" -> Json.obj("updateType" -> "UPDATE", "code" -> child,
        "name" -> "Renamed", "listType" -> kind, "default" -> true)))))
    // A parameter DELETE names its parameter by selection code and num.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.SELECTION_UPDATE, Json.arr(parameter("DELETE", parent, "1340", Some(1)))))
    // the parent's deletion takes its remaining parameter and its title, and detaches the child
    assertEquals(Json.obj("update" -> 2), send(QualityRouting.SELECTION_UPDATE, Json.arr(selection("DELETE", parent, kind))))
    // Only the child remains for this list type, with its new name and default and no parent left.
    val found = send(QualityRouting.SELECTION_ALL_READ, Json.obj("listType" -> kind)).as[Seq[JsValue]]
    assertEquals(Seq((child, Some("Renamed"), None, Some(true))), found.map(s => ((s \ "code").as[String],
      (s \ "name").asOpt[String], (s \ "parentCode").asOpt[String], (s \ "default").asOpt[Boolean])))
    // A bare object instead of an array of entries is refused with 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.SELECTION_UPDATE, Json.obj("dataType" -> "SELECTION")))
  }
}
