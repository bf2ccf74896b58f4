/*
 * Keeps named values for a document in a mutable map, keyed by BookmarksEnum names or plain
 * strings, and reads them back as text or JSON. Callers must run init before any other method,
 * because the map stays null until then. Date writers store dd/MM/YYYY or dd/MM/YYYY HH:mm:ss
 * text, and an absent Option becomes an empty string. Both readers return an empty string for a
 * missing key.
 */
package model.bookmark

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsNumber, JsString, JsValue}

import scala.collection.mutable
import scala.util.Try

class MapOfBookmarks {

	private val dtfFormat = "dd/MM/YYYY"

	private val htfFormat = "dd/MM/YYYY HH:mm:ss"

	private val formatter = DateTimeFormat.forPattern(dtfFormat)

	var bookmarks: mutable.Map[String, Any] = null

	/**
	 * Replaces any earlier map, dropping every stored entry, then seeds DATE_EDITION with the
	 * current date.
	 */
	def init() {
		bookmarks = mutable.Map[String, Any]()
		addDate(BookmarksEnum.DATE_EDITION, Some(new DateTime()))
	}

	def add(key: BookmarksEnum.Value, value: Any) {
		// Skips both null and None, so any earlier value under the key stays.
		if (value != null && value != None) {
		  bookmarks.put(key.toString, value)
		}
	}

	def add(keys: Seq[BookmarksEnum.Value], value: Any) {
		if (value == null || value == None) {}
		else {
		  keys.foreach { key => bookmarks.put(key.toString, value) }
		}
	}

	def addMulti(keys: Seq[String], value: Any) {
		if (value == null || value == None) {}
		else {
		  keys.foreach { key => bookmarks.put(key, value) }
		}
	}

	def add(key: String, value: Any) {
		if (value != null) {
		  bookmarks.put(key, value)
		}
	}

	/**
	 * None stores an empty string rather than being skipped, so the key exists afterwards.
	 */
	def add(key: String, value: Option[Any]) {
		bookmarks.put(key, value.getOrElse(""))
	}

	def addDate(key: BookmarksEnum.Value, value: Option[DateTime]) {
		bookmarks.put(key.toString, value.map(_.toString(dtfFormat)).getOrElse(""))
	}

	def addDateHour(key: BookmarksEnum.Value, value: Option[DateTime]) {
		bookmarks.put(key.toString, value.map(_.toString(htfFormat)).getOrElse(""))
	}

	def addDate(key: String, value: Option[DateTime]) {
		bookmarks.put(key, value.map(_.toString(dtfFormat)).getOrElse(""))
	}

	def addDateHour(key: String, value: Option[DateTime]) {
		bookmarks.put(key, value.map(_.toString(htfFormat)).getOrElse(""))
	}

	def concat(key: BookmarksEnum.Value, value: Any) {
		if (value != null) {
			// A missing key starts from empty text, and the separator is added only after existing
			// text, so "a" then "b" gives "a\n\rb".
			val v = new StringBuffer(get(key.toString))
			if(v.toString != "") v.append("\n\r")
			v.append(value.toString)
			// Stores the StringBuffer itself, which get and getToJson read through toString.
			bookmarks.put(key.toString, v)
		}
	}

	def concat(key: BookmarksEnum.Value, value: Option[Any]) {
		val v = new StringBuffer(get(key.toString))
		if(v.toString != "") v.append("\n\r")
		v.append(value.map(_.toString).getOrElse(""))
		bookmarks.put(key.toString, v)
	}

	def get(key: String): String = {
		if (!bookmarks.contains(key)) {
			""
		} else {
			bookmarks(key) match {
				case v: DateTime => formatter.print(v)
				case v: Any => {
					// unwrap values stored as "Some(...)"
					val formattedVal = v.toString
					// Drops the five leading characters and the closing bracket, so Some(abc)
					// reads as abc.
					if(formattedVal.indexOf("Some(")==0)
						formattedVal.substring(5, formattedVal.length-1)
					else
						formattedVal
				}
			}
		}
	}

	def getToJson(key: String): JsValue = {
		if (!bookmarks.contains(key)) {
			JsString("")
		}
		else
		{
			bookmarks(key) match {
				case time: DateTime => JsString(formatter.print(time))
				case d: Double => JsNumber(d)
				case i: Int => JsNumber(i)
				case f: Float => JsNumber(f.toDouble)
				// Texts, codes with leading zeros among them, stay texts.
				case s: String => JsString(s)
				case Some(s: String) => JsString(s)
				case v: Any => {
					val str = v.toString
					var newStr = str
					if(str.startsWith("Some("))
						newStr = str.substring(5, str.length-1)
					// Any other value whose text parses as a Double is sent as a JSON number, so
					// Some(12.5) becomes 12.5.
					if(Try{newStr.toDouble}.toOption.isDefined ) {
						JsNumber(newStr.toDouble)
					}
					else {
						JsString(newStr)
					}
				}
			}
		}
	}
}
