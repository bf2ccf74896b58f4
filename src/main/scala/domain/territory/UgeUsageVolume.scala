/*
 * Converts a record of usage, category, requested volume and consumed volume, all optional,
 * between JSON and database rows. The JSON format reads each field on its own, gathers every
 * field's errors before building the value, and writes only the fields that are present. The Anorm
 * row parser reads the four values from columns 1 to 4 by position.
 */
package domain.territory

import play.api.libs.json._

import ai.x.play.json._

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class UgeUsageVolume (
	usage: 							Option[String],
	category:						Option[String], 
	requestedVolumes:		Option[Double],
	consumedVolumes:		Option[Double]
)

object UgeUsageVolume {

	implicit val format = new Format[UgeUsageVolume] {
  	def reads(json: JsValue): JsResult[UgeUsageVolume] = {

    	// Reads one field; its errors carry the field's path
    	def readField[T](name: String)(implicit dispatcher: OptionValidationDispatcher[T]): JsResult[T] = {
    		val path = JsPath \ name
    		val resolved = path.asSingleJsResult(json)
    		val result = (json \ name).validateAuto[T].repath(path)
    		result match {
    			case success @ JsSuccess(_, _) => success
    			// When validation fails, a path that cannot be resolved yields the resolution
    			// error, and otherwise the validation error itself is returned.
    			case _ => resolved.flatMap(_ => result)
    		}
    	}
    	
    	val (usage, category, requestedVolumes, consumedVolumes) = (
    		readField[Option[String]]("usage"), 
    		readField[Option[String]]("category"),
    		readField[Option[Double]]("requestedVolumes"),
    		readField[Option[Double]]("consumedVolumes"))
      
      // Collecting from all four results means one failed read reports every bad field, not just
      // the first.
      val errors = Seq(usage, category, requestedVolumes, consumedVolumes)
      	.collect {case JsError(e) => e}
      	.flatten
      	
      if (errors.isEmpty) {
      	try {
      		// Each get runs only when no field failed, so it only unwraps a JsSuccess.
      		JsSuccess(UgeUsageVolume(
	      		usage.get,
	      		category.get,
	      		requestedVolumes.get,
	      		consumedVolumes.get
      			))
      	}
      	catch {
      		// An IllegalArgumentException from construction becomes a JsError whose message is the
      		// printed stack trace.
      		case e: IllegalArgumentException => {
      			val sw = new java.io.StringWriter
  					val pw = new java.io.PrintWriter(sw)
  					e.printStackTrace(pw)
      			JsError(JsonValidationError(sw.toString, e))
      		}
      	}
      }
      else JsError(errors)

    }

	  def writes(obj: UgeUsageVolume) = JsObject(
      Seq(
        "usage" 						-> Json.toJson(obj.usage),
        "category" 					-> Json.toJson(obj.category),
        "requestedVolumes" 	-> Json.toJson(obj.requestedVolumes),
        "consumedVolumes" 	-> Json.toJson(obj.consumedVolumes)
      ).filterNot(_._2 == JsNull)
    )

  }

  val parser: RowParser[UgeUsageVolume] = {
    // The query must select these values in columns 1 to 4 in this order, and SQL NULLs become
    // None.
    get[Option[String]](1) ~
    get[Option[String]](2) ~
    get[Option[Double]](3) ~
    get[Option[Double]](4) map {
      case usage ~ category ~ requestedVolumes ~ consumedVolumes => UgeUsageVolume(
      	usage, 
      	category, 
      	requestedVolumes, 
      	consumedVolumes
      	)
    }
  }

}
