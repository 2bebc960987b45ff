/*
 * Exposes admin operations on parades, devices, central and Ordner positions, routes, events and
 * permits as suspend functions. Each function forwards its arguments unchanged to the ApiClient
 * call of the same purpose, wrapped in auth.withAuthRetry, and returns that ApiResult as is. The
 * repository keeps no state beyond the injected ApiClient and AuthRepository, so any retry or
 * token handling is decided inside withAuthRetry. Every function is suspend and must be called
 * from a coroutine.
 */
package app.brineria.android.data.repo

import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.CentralPosition
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.OrdnerPosition
import app.brineria.android.data.model.Parade
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.data.model.PermitStatusResponse
import app.brineria.android.data.model.PermitUrlResponse
import app.brineria.android.data.model.PlannedRouteResponse
import app.brineria.android.data.model.RoutingResponse
import app.brineria.android.data.model.SuccessResponse
import app.brineria.android.data.model.UploadLinkResponse

/**
 * Admin operations (Paraden, Geräte, Positionen, Routen, Ordner, Events, Genehmigungen).
 * Each method wraps the API call in withAuthRetry.
 */
class AdminRepository(private val api: ApiClient, private val auth: AuthRepository) {

    // ---- Parade ----
    suspend fun getParade(paradeId: String): ApiResult<Parade> = auth.withAuthRetry { api.getParade(paradeId) }
    /**
     * Only the name can be changed through this function, and the call yields the updated Parade
     * rather than a plain success flag.
     */
    suspend fun updateParade(paradeId: String, name: String): ApiResult<Parade> =
        auth.withAuthRetry { api.updateParade(paradeId, name) }

    // ---- Geräte ----
    suspend fun getDevices(paradeId: String): ApiResult<List<Device>> = auth.withAuthRetry { api.getDevices(paradeId) }
    /**
     * renameDevice and setDeviceRole both go through api.updateDevice but pass a single named
     * argument each, so one call carries only one field and the other keeps updateDevice's
     * default.
     */
    suspend fun renameDevice(deviceId: String, name: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.updateDevice(deviceId, name = name) }
    /**
     * The role is passed as a free String, and no check against allowed values happens here.
     */
    suspend fun setDeviceRole(deviceId: String, role: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.updateDevice(deviceId, role = role) }
    suspend fun deleteDevice(deviceId: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.deleteDevice(deviceId) }

    // ---- Route-Punkte / Position-Zuweisungen ----
    suspend fun getCentralPositions(paradeId: String): ApiResult<List<CentralPosition>> = auth.withAuthRetry { api.getCentralPositions(paradeId) }
    /**
     * description defaults to null and is forwarded as null when the caller omits it.
     */
    suspend fun createCentralPosition(paradeId: String, name: String, lat: Double, lng: Double, description: String? = null): ApiResult<CentralPosition> =
        auth.withAuthRetry { api.createCentralPosition(paradeId, name, lat, lng, description) }
    /**
     * name, lat and lng are required on every update, so a caller changing only one of them must
     * still pass the current values of the others.
     */
    suspend fun updateCentralPosition(id: String, name: String, lat: Double, lng: Double, description: String? = null): ApiResult<CentralPosition> =
        auth.withAuthRetry { api.updateCentralPosition(id, name, lat, lng, description) }
    suspend fun deleteCentralPosition(id: String): ApiResult<SuccessResponse> = auth.withAuthRetry { api.deleteCentralPosition(id) }

    /**
     * The result is a map from String keys to lists of String ids, not a list of model objects
     * like the other getters return.
     */
    suspend fun getDevicePositions(paradeId: String): ApiResult<Map<String, List<String>>> =
        auth.withAuthRetry { api.getDevicePositions(paradeId) }
    /**
     * positionIds is the whole list for one device, sent together with paradeId in a single call,
     * not one id at a time.
     */
    suspend fun saveDevicePositions(deviceId: String, positionIds: List<String>, paradeId: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.saveDevicePositions(deviceId, positionIds, paradeId) }

    suspend fun getOrdnerPositions(paradeId: String): ApiResult<List<OrdnerPosition>> =
        auth.withAuthRetry { api.getOrdnerPositions(paradeId) }
    /**
     * An Ordner position ties one device to one parade at raw coordinates, and positionName is
     * optional and forwarded as null when omitted.
     */
    suspend fun createOrdnerPosition(deviceId: String, paradeId: String, latitude: Double, longitude: Double, positionName: String? = null): ApiResult<OrdnerPosition> =
        auth.withAuthRetry { api.createOrdnerPosition(deviceId, paradeId, latitude, longitude, positionName) }
    suspend fun deleteOrdnerPosition(positionId: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.deleteOrdnerPosition(positionId) }

    // ---- Routing ----
    suspend fun calculateRoute(waypoints: List<LatLng>): ApiResult<RoutingResponse> = auth.withAuthRetry { api.calculateRoute(waypoints) }
    /**
     * getPlannedRoute and getLiveRoute both return PlannedRouteResponse, so one code path can
     * display either result.
     */
    suspend fun getPlannedRoute(paradeId: String): ApiResult<PlannedRouteResponse> = auth.withAuthRetry { api.getPlannedRoute(paradeId) }
    suspend fun getLiveRoute(paradeId: String): ApiResult<PlannedRouteResponse> = auth.withAuthRetry { api.getLiveRoute(paradeId) }
    /**
     * routePoints and waypoints are two separate lists sent in one request. calculateRoute takes
     * only waypoints.
     */
    suspend fun savePlannedRoute(paradeId: String, routePoints: List<LatLng>, waypoints: List<LatLng>): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.savePlannedRoute(paradeId, routePoints, waypoints) }
    suspend fun deletePlannedRoute(paradeId: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.deletePlannedRoute(paradeId) }

    // ---- Events ----
    suspend fun getEvents(paradeId: String): ApiResult<List<ParadeEvent>> = auth.withAuthRetry { api.getEvents(paradeId) }
    /**
     * startTime and endTime are passed as Strings with no format check here, and endTime may be
     * left null.
     */
    suspend fun createEvent(paradeId: String, veranstalter: String, startTime: String, endTime: String? = null): ApiResult<ParadeEvent> =
        auth.withAuthRetry { api.createEvent(paradeId, veranstalter, startTime, endTime) }
    /**
     * Passing null for endTime alone does not express removal; clearEnd is forwarded
     * separately so the API can tell "leave endTime unchanged" apart from "remove endTime".
     */
    suspend fun updateEvent(paradeId: String, eventId: String, veranstalter: String? = null, startTime: String? = null, endTime: String? = null, clearEnd: Boolean = false): ApiResult<ParadeEvent> =
        auth.withAuthRetry { api.updateEvent(paradeId, eventId, veranstalter, startTime, endTime, clearEnd) }
    /**
     * Events are addressed by both paradeId and eventId, like every event and permit call in this
     * repository.
     */
    suspend fun deleteEvent(paradeId: String, eventId: String): ApiResult<SuccessResponse> =
        auth.withAuthRetry { api.deleteEvent(paradeId, eventId) }

    // ---- Genehmigung ----
    suspend fun uploadPermit(paradeId: String, eventId: String, fileBytes: ByteArray, fileName: String, contentType: String): ApiResult<PermitStatusResponse> =
        auth.withAuthRetry { api.uploadPermit(paradeId, eventId, fileBytes, fileName, contentType) }
    /**
     * The permit calls that follow are keyed by the same paradeId and eventId pair as
     * uploadPermit.
     */
    suspend fun getPermitUrl(paradeId: String, eventId: String): ApiResult<PermitUrlResponse> =
        auth.withAuthRetry { api.getPermitUrl(paradeId, eventId) }
    /**
     * deletePermit returns PermitStatusResponse, the same type as uploadPermit, so callers can
     * refresh the permit state from either result.
     */
    suspend fun deletePermit(paradeId: String, eventId: String): ApiResult<PermitStatusResponse> =
        auth.withAuthRetry { api.deletePermit(paradeId, eventId) }
    /**
     * This call returns an UploadLinkResponse and sends no file bytes, unlike uploadPermit.
     */
    suspend fun createUploadLink(paradeId: String, eventId: String): ApiResult<UploadLinkResponse> =
        auth.withAuthRetry { api.createUploadLink(paradeId, eventId) }
}
