/*
 * Fills a MapOfBookmarks with the bookmarks of one station export: one photo URL per photo type,
 * then the station's code, name, town code, coordinates, department and city name. Photos come
 * from FileRPC, photo types from the TYPE_PHOTO Sandre list, and city names from CityDao.
 */
package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.rpc.file.{FileOutput, FileRPC}

import scala.util.Try

class HydroBookmarkBuilder @Inject()(implicit cityDao: CityDao, fileRPC: FileRPC,
                                     sandreCodeDao: SandreCodeDao) {
  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport) = {
    //Photo
    val pictures = fileRPC.getStationPictures(s.code)
    if (pictures.nonEmpty) {
      val picturesFormated: Seq[(FileOutput, String, String)] = pictures.map(pic => {
        // The name loses the lowercased "<code>_" prefix and is split on "_", so
        // "ab12_FACADE_1_x.jpg" for code AB12 gives type "FACADE" and flag "1"; it needs at least
        // two parts.
        val splitted: Array[String] = pic.name.replace(s.code.toLowerCase + "_", "").split("_", 1000)
        (pic, splitted(0), splitted(1))
      })
      sandreCodeDao.getSandreList("TYPE_PHOTO").foreach(picType => {
        val picturesWithType = picturesFormated.filter(tuple => {
          // A photo matches by type name, ignoring case, or by a numeric type equal to the Sandre
          // code.
          tuple._2.toUpperCase() == picType.name.toUpperCase() ||
            Try(tuple._2.toInt).toOption.contains(picType.code)
        })
        if (picturesWithType.nonEmpty) {
          val pic = if (picturesWithType.length == 1) {
            picturesWithType.head
          } else { //Si il y a plusieurs photos pour un type, on check si il y a une active. si oui on prend cell ci, si non, la plus récente
            // A flag of "1" marks an active photo.
            val actives = picturesWithType.filter(p => p._3 == "1")
            if (actives.nonEmpty) {
              actives.maxBy(p => p._1.updateDate)
            } else {
              picturesWithType.maxBy(p => p._1.updateDate)
            }
          }
          // The same URL goes under two keys, the code and the uppercased name.
          mapOfBookmarks.addMulti(Seq("PHOTO_" + picType.code, "PHOTO_" + picType.name.toUpperCase()), pic._1.url)
        }
      })
    }

    mapOfBookmarks.add(BookmarksEnum.CODE_BSS, s.code)
    mapOfBookmarks.add(BookmarksEnum.CODE_STATION, s.code)
    mapOfBookmarks.add(BookmarksEnum.C_COMMUNE, s.townCode)
    mapOfBookmarks.add(BookmarksEnum.NOM_HYDRO, s.name)
    mapOfBookmarks.add(BookmarksEnum.NOM_STATION, s.name)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)
    if (s.townCode.isDefined) {
      // The department is the first two characters, so "75056" gives "75".
      val dep = s.townCode.get.substring(0, 2)
      mapOfBookmarks.add(BookmarksEnum.DEPARTEMENT, dep)
      // COMMUNE is set only when the city lookup finds the code.
      cityDao.get(s.townCode.get) match {
        case Some(c) => mapOfBookmarks.add(BookmarksEnum.COMMUNE, c.name)
        case _ => ()
      }
    }

  }
}
