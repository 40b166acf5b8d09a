/*
 * Runs a test-strip detection flow: album or camera pictures are decoded, shrunk and rotated by
 * EXIF for the view, and checkDetectResult vets detected tags against confidence thresholds,
 * per-name minimums and the paper type stored in shared preferences before handing the strip to a
 * product detector. A check that reaches the product detector stores its clip and detect-area
 * bitmaps, product, flower point and crop position here. A caller then passes those to
 * putDetectToUni, which saves the images to external files and publishes a bean, or to
 * uploadAndDetect, which saves them to cache, sends them to the server and downloads the result
 * image. Failures reach the view through LiveData: scan-mode or external-picture messages,
 * throwables and API errors. Bitmaps held here are recycled when replaced or cleared, so callers
 * must stop using them after those calls.
 */
package com.quaberel.ovulation.app.module.viewmodel

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData

import com.quaberel.ovulation.app.module.R
import com.quaberel.ovulation.app.module.api.Repository
import com.quaberel.ovulation.app.module.api.response.DetectResultData
import com.quaberel.ovulation.app.module.app.Constants
import com.quaberel.ovulation.app.module.base.viewmodel.BaseViewModel
import com.quaberel.ovulation.app.module.bean.DetectToUniBean
import com.quaberel.ovulation.app.module.common.ApiException
import com.quaberel.ovulation.app.module.common.ContextHolder
import com.quaberel.ovulation.app.module.common.RequestType
import com.quaberel.ovulation.app.module.common.ResponseState
import com.quaberel.ovulation.app.module.common.launch
import com.quaberel.ovulation.app.module.common.toJson
import com.quaberel.ovulation.app.module.detector.CropBitmap
import com.quaberel.ovulation.app.module.detector.Detector
import com.quaberel.ovulation.app.module.detector.IProductDetector
import com.quaberel.ovulation.app.module.model.BasePolygonResultModel
import com.quaberel.ovulation.app.module.model.DetectResultModel
import com.quaberel.ovulation.app.module.utils.FileProviderCompat
import com.quaberel.ovulation.app.module.utils.ImageUtils
import com.quaberel.ovulation.app.module.utils.JsonUtils
import com.quaberel.ovulation.app.module.utils.SPUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DetectViewModel : BaseViewModel() {

    /**
     * Pair of source type (Constants.TYPE_ALBUM or Constants.TYPE_CAMERA) and the rotated bitmap;
     * the whole pair is null when processing threw, and the bitmap is null when decoding or
     * compression gave nothing.
     */
    val externalBitmapLiveData = MutableLiveData<Pair<Int, Bitmap?>?>()
    /**
     * Failure reason for an external picture, paired with the filtered tag names and confidences;
     * the list is null only when nothing at all was detected.
     */
    val externalPictureDetectMessageLiveData =
        MutableLiveData<Pair<String, java.util.ArrayList<Pair<String, Float>>?>>()
    val scanModePictureDetectMessageLiveData = MutableLiveData<String>()
    /**
     * Filled by checkDetectResult with set(), so observers holding this instance see the new
     * bounds in place.
     */
    val pictureDetectResultRect = Rect()

    /**
     * Server result paired with the tag list handed to uploadAndDetect; null means the call failed
     * or the server returned a non-zero result code.
     */
    val detectResultLiveData = MutableLiveData<Pair<DetectResultData, ArrayList<Pair<String, Float>>>?>()
    val detectResultErrorLiveData = MutableLiveData<ApiException>()
    /**
     * Null until notifyToQuit sets it to true; setDetectStatus reads it when a detection run
     * stops.
     */
    private var quitSignal: Boolean? = null
    private var sdkDetectionRunning = false


    val detectResultToUniData = MutableLiveData<DetectToUniBean>()


    /**
     * Owned by this view model: replaced only through saveBitmap and recycled by removeAllBitmap,
     * so it is invalid after either call.
     */
    private var detectAreaBitmap: Bitmap? = null

    private var clipBitmap: Bitmap? = null

    val mTestPaperBean = MutableLiveData<String?>()

    /**
     * Set only by uploadAndDetect from the downloaded result URL; recycled on a failed upload, by
     * clearAllDetectResult and in onCleared.
     */
    var detectResultImage: Bitmap? = null
        private set

    val detectAreaRect = Rect()
    /**
     * product, flowerPoint and mCropBitmap are written by checkDetectResult once a product
     * detector result exists, even when that result is not a success.
     */
    var product: String? = null
    var flowerPoint: Point? = null
    var mCropBitmap: CropBitmap? = null
    /**
     * Only putDetectToUni and uploadAndDetect change it.
     */
    var type: Int = Constants.TYPE_SCAN
        private set



    fun getDetectAreaBitmap(): Bitmap? {
        return detectAreaBitmap
    }

    fun getClipBitmap(): Bitmap? {
        return clipBitmap
    }

    /**
     * A null uri returns before the refresh state is set, so the view sees no loading state and no
     * result.
     */
    fun handleAlbumBitmapResult(uri: Uri?) {
        if (uri == null) {
            return
        }
        requestTypeLiveData.value = RequestType.TYPE_REFRESH

        launch({
            val bitmap = withContext(Dispatchers.IO) {
                val context = ContextHolder.context
                // A fixed cache name, so each album pick overwrites the previous copy before its
                // EXIF is read.
                val outFile = File(context.cacheDir, "temp_album.jpg")
                val bitmap = ImageUtils.decodeFromUri(context, uri, Constants.LIMIT_COMPRESS_WIDTH, Constants.LIMIT_COMPRESS_HEIGHT)
                // The picture's own bytes are kept, EXIF included: a re-encoded bitmap has none.
                context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(outFile).use { input.copyTo(it) } }
                handleExternalPictureBitmap(outFile.absolutePath, bitmap)
            }
            // Set only after the IO block returns, so the view receives the already rotated
            // bitmap.
            externalBitmapLiveData.value = Pair(Constants.TYPE_ALBUM, bitmap)
        }, {
            throwableLiveData.value = it
            externalBitmapLiveData.value = null
        }, {

        })
    }


    /**
     * The camera file is already on disk, so its EXIF is read from imageFile directly with no
     * copy.
     */
    fun handleCameraBitmapResult(imageFileUri: Uri, imageFile: File) {
        requestTypeLiveData.value = RequestType.TYPE_REFRESH

        launch({
            val bitmap = withContext(Dispatchers.IO) {
                val bitmap =
                    ImageUtils.decodeFromUri(ContextHolder.context, imageFileUri, Constants.LIMIT_COMPRESS_WIDTH, Constants.LIMIT_COMPRESS_HEIGHT)
                handleExternalPictureBitmap(imageFile.absolutePath, bitmap)
            }
            externalBitmapLiveData.value = Pair(Constants.TYPE_CAMERA, bitmap)
        }, {
            throwableLiveData.value = it
            externalBitmapLiveData.value = null
        }, {

        })
    }

    /**
     * 处理外部照片获取到的bitmap（旋转、压缩）
     */
    private fun handleExternalPictureBitmap(filePath: String, bitmap: Bitmap?): Bitmap? {
        // A null decode ends processing at once. A bitmap over either size limit goes to
        // compressByQuality with the byte-size limit, and a null from it drops the picture; one
        // within both limits goes straight to rotation.
        var bitmap = bitmap ?: return null
        if (bitmap.width > Constants.LIMIT_COMPRESS_WIDTH || bitmap.height > Constants.LIMIT_COMPRESS_HEIGHT) {
            bitmap = ImageUtils.compressByQuality(bitmap, Constants.LIMIT_COMPRESS_BYTE_SIZE, true) ?: return null
        }
        // ExifInterface reads filePath itself, so that file must hold the same picture as bitmap;
        // a missing orientation tag falls back to ORIENTATION_NORMAL, which gives no rotation.
        val exif = ExifInterface(filePath)
        val orientation =
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val rotateDegree = ImageUtils.exifToDegrees(orientation)
        return ImageUtils.createRotateBitmap(bitmap, rotateDegree)
    }


    /**
     * Returns true only when every gate passes in order: non-empty list, confidence filter,
     * per-name minimums, single product, paper-type tags, at most one legal strip, a product
     * detector, non-null bitmaps and a successful dealWithProduct. Most failures post a localized
     * reason to the scan-mode or external-picture LiveData before returning false.
     */
    fun checkDetectResult(

        detectResultList: List<BasePolygonResultModel>?,
        pictureBitmap: Bitmap,
        scanMode: Boolean,
        detectRectF: RectF?,
        mTestPaperBeanMap: HashMap<String, Any>?
    ): Boolean {
        val context = ContextHolder.context
        // The language defaults to "zh" and the paper type to "allType"; "zy" and "pl" narrow the
        // accepted tags below, any other value accepts both families.
        val mLanguage = SPUtils.getSharedStringData(context, "language", "zh")
        val mTestPaperType =
            SPUtils.getSharedStringData(context, "PaperType", "allType")
        // Reset on every call, so after a false return it tells whether this check posted a reason
        // for an external picture.
        hasNotifyDetectFailureReasonWhenCheckingExternalPicture = false
        if (detectResultList == null || detectResultList.isEmpty()) {
            var mMessage = "没有检测到任何诊断产品。"
            if (scanMode) {
                if (mLanguage == "zh") {
                    when (mTestPaperType) {
                        "zy" -> mMessage = "没有检测到任何大卫早孕产品。"
                        "pl" -> mMessage = "没有检测到任何大卫排卵产品。"
                        else -> mMessage = "没有检测到任何大卫产品。"
                    }

                } else {
                    mMessage = "David's product is not detected"
                }

                // postValue lets this run off the main thread; if several values are posted before
                // the main thread runs, observers see only the last.
                scanModePictureDetectMessageLiveData.postValue(mMessage)
            } else {
                hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                if (mLanguage == "zh") {
                    when (mTestPaperType) {
                        "zy" -> mMessage = "没有检测到任何大卫早孕产品或标签不够清晰。"
                        "pl" -> mMessage = "没有检测到任何大卫排卵产品或标签不够清晰。"
                        else -> mMessage = "没有检测到任何大卫产品或标签不够清晰。"
                    }
                } else {
                    mMessage = "No David product detected"
                }
                externalPictureDetectMessageLiveData.postValue(Pair(mMessage, null))
            }
            return false
        }
        // Items at or below the threshold are dropped by the filter, so in scan mode a tag with
        // confidence exactly 0.3 is discarded.
        val conf = if (scanMode) {
            0.3f
        } else {
            0.2f
        }
        // The cast is unchecked because of erasure; an element of another BasePolygonResultModel
        // subtype would fail only when read as DetectResultModel.
        @Suppress("UNCHECKED_CAST")
        val detectResultListDealWithConfidence =
            filterDetectListByConfidence(detectResultList as List<DetectResultModel>, conf)
        // Per-name minimums: if the map gives "pt" 0.5, a kept pt item at 0.45 makes the check
        // fail, and no reason is posted on this path.
        for (i in detectResultListDealWithConfidence.indices) {
            var data: Any? = null
            if (mTestPaperBeanMap != null) {
                data =
                    mTestPaperBeanMap.get(detectResultListDealWithConfidence[i].name)
            }

            // The map value is parsed through toString().toFloat(), so a non-numeric value throws
            // NumberFormatException out of this method.
            if (data != null && data.toString().toFloat() >= detectResultListDealWithConfidence.get(
                    i).confidence
            ) {
                return false
            }
        }
        // The Detector gets the filtered list, picture, threshold, mode and optional detect area,
        // and answers the tag and product queries below.
        val detector = Detector(
            detectResultListDealWithConfidence,
            pictureBitmap,
            conf, scanMode, detectRectF
        )
        //判断是否存在超过一个产品
        if (detector.existsMoreThanOneProduct()) {
            if (scanMode) {
                scanModePictureDetectMessageLiveData.postValue(
                    if (mLanguage == "zh") "每次仅支持识别一根试纸。"
                    else "Only one test strip can be recognized at a time"
                )
            } else {
                hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                externalPictureDetectMessageLiveData.postValue(
                    Pair(
                        if (mLanguage == "zh") "每次仅支持识别一根试纸。"
                        else "Only one test strip can be recognized at a time",
                        IProductDetector.getFilteredTagNameAndConfidence(
                            detectResultListDealWithConfidence
                        )
                    )
                )
            }
            return false
        }
        // Each list holds the filtered tags with one exact name; the paper-type checks and
        // legalCount below use them.
        val ptAutoMaxList = detector.getTagsByName("pt_auto_max")
        val ptAutoList = detector.getTagsByName("pt_auto")
        val ptList = detector.getTagsByName("pt")
        val bdlList = detector.getTagsByName("bdl")
        val penBdlList = detector.getTagsByName("pen_bdl")
        val penPtList = detector.getTagsByName("pen_pt")
        val usaPtList = detector.getTagsByName("pt_usa")
        val zyAutoList = detector.getTagsByName("zy_auto")
        val zyList = detector.getTagsByName("zy")
        // For "zy" only zy_auto or zy tags count, so ovulation tags alone fail this branch.
        if (mTestPaperType == "zy") {
            if (zyAutoList.isEmpty() && zyList.isEmpty()) {
                val message = if (mLanguage == "zh") {
                    when (mTestPaperType) {
                        "zy" -> "没有检测到任何大卫早孕产品。"
                        "pl" -> "没有检测到任何大卫排卵产品。"
                        else -> "没有检测到任何大卫产品。"
                    }

                } else {
                    "David's product is not detected"
                }
                if (scanMode) {
                    scanModePictureDetectMessageLiveData.postValue(
                        message
                    )
                } else {
                    hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                    externalPictureDetectMessageLiveData.postValue(
                        Pair(
                            if (mLanguage == "zh") {
                                when (mTestPaperType) {
                                    "zy" -> "没有检测到任何大卫早孕产品或标签不够清晰。"
                                    "pl" -> "没有检测到任何大卫排卵产品或标签不够清晰。"
                                    else -> "没有检测到任何大卫产品或标签不够清晰。"
                                }
                            } else {
                                "No David product detected"
                            },
                            IProductDetector.getFilteredTagNameAndConfidence(
                                detectResultListDealWithConfidence
                            )
                        )
                    )
                }
                return false
            }
        } else if (mTestPaperType == "pl") {
            // The pt_auto pair counts only when both pt_auto_max and pt_auto are present: either
            // one alone leaves the condition true unless another listed tag exists.
            if ((ptAutoMaxList.isEmpty() || ptAutoList.isEmpty()) && ptList.isEmpty()
                && bdlList.isEmpty() && penBdlList.isEmpty() && penPtList.isEmpty() && usaPtList.isEmpty()
            ) {
                val message = if (mLanguage == "zh") {
                    when (mTestPaperType) {
                        "zy" -> "没有检测到任何大卫早孕产品。"
                        "pl" -> "没有检测到任何大卫排卵产品。"
                        else -> "没有检测到任何大卫产品。"
                    }

                } else {
                    "David's product is not detected"
                }
                if (scanMode) {
                    scanModePictureDetectMessageLiveData.postValue(
                        message
                    )
                } else {
                    hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                    externalPictureDetectMessageLiveData.postValue(
                        Pair(
                            if (mLanguage == "zh") {
                                when (mTestPaperType) {
                                    "zy" -> "没有检测到任何大卫早孕产品或标签不够清晰。"
                                    "pl" -> "没有检测到任何大卫排卵产品或标签不够清晰。"
                                    else -> "没有检测到任何大卫产品或标签不够清晰。"
                                }
                            } else {
                                "No David product detected"
                            },
                            IProductDetector.getFilteredTagNameAndConfidence(
                                detectResultListDealWithConfidence
                            )
                        )
                    )
                }
                return false
            }
        } else {
            // Any other paper type accepts both the ovulation tags and the zy tags, with the same
            // rule for the pt_auto pair.
            if ((ptAutoMaxList.isEmpty() || ptAutoList.isEmpty()) && ptList.isEmpty()
                && bdlList.isEmpty() && penBdlList.isEmpty() && penPtList.isEmpty() && usaPtList.isEmpty() &&
                zyAutoList.isEmpty() && zyList.isEmpty()
            ) {
                val message = if (mLanguage == "zh") {
                    when (mTestPaperType) {
                        "zy" -> "没有检测到任何大卫早孕产品。"
                        "pl" -> "没有检测到任何大卫排卵产品。"
                        else -> "没有检测到任何大卫产品。"
                    }

                } else {
                    "David's product is not detected"
                }
                if (scanMode) {
                    scanModePictureDetectMessageLiveData.postValue(
                        message
                    )
                } else {
                    hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                    externalPictureDetectMessageLiveData.postValue(
                        Pair(
                            if (mLanguage == "zh") {
                                when (mTestPaperType) {
                                    "zy" -> "没有检测到任何大卫早孕产品或标签不够清晰。"
                                    "pl" -> "没有检测到任何大卫排卵产品或标签不够清晰。"
                                    else -> "没有检测到任何大卫产品或标签不够清晰。"
                                }
                            } else {
                                "No David product detected"
                            },
                            IProductDetector.getFilteredTagNameAndConfidence(
                                detectResultListDealWithConfidence
                            )
                        )
                    )
                }
                return false
            }
        }
        // pt_auto_max is left out of the count, so pt_auto with pt_auto_max counts as 1 and
        // passes, while pt plus bdl counts as 2 and fails.
        val legalCount =
            ptAutoList.size + ptList.size + bdlList.size + penBdlList.size + penPtList.size + usaPtList.size + zyAutoList.size + zyList.size

        //如果检测到了超过一个合法的试纸
        if (legalCount > 1) {
            if (scanMode) {
                scanModePictureDetectMessageLiveData.postValue(
                    if (mLanguage == "zh") "每次仅支持识别一根试纸。"
                    else "Only one test strip can be recognized at a time"
                )
            } else {
                hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                externalPictureDetectMessageLiveData.postValue(
                    Pair(
                        if (mLanguage == "zh") "每次仅支持识别一根试纸。"
                        else "Only one test strip can be recognized at a time",
                        IProductDetector.getFilteredTagNameAndConfidence(
                            detectResultListDealWithConfidence
                        )
                    )
                )
            }
            return false
        }
        // A null product detector means no detector matched the tags; it gets the same no-product
        // message as the checks above.
        val productDetector = detector.createProductDetector()
        if (productDetector == null) {
            val message = if (mLanguage == "zh") {
                when (mTestPaperType) {
                    "zy" -> "没有检测到任何大卫早孕产品。"
                    "pl" -> "没有检测到任何大卫排卵产品。"
                    else -> "没有检测到任何大卫产品。"
                }

            } else {
                "David's product is not detected"
            }
            if (scanMode) {
                scanModePictureDetectMessageLiveData.postValue(
                    message
                )
            } else {
                hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                externalPictureDetectMessageLiveData.postValue(
                    Pair(
                        if (mLanguage == "zh") {
                            when (mTestPaperType) {
                                "zy" -> "没有检测到任何大卫早孕产品或标签不够清晰。"
                                "pl" -> "没有检测到任何大卫排卵产品或标签不够清晰。"
                                else -> "没有检测到任何大卫产品或标签不够清晰。"
                            }
                        } else {
                            "No David product detected"
                        },
                        IProductDetector.getFilteredTagNameAndConfidence(
                            detectResultListDealWithConfidence
                        )
                    )
                )
            }
            return false
        }
        // In scan mode a non-blank message is posted for a failed or undecided (null) result; for
        // external pictures only a failed result is posted, together with the name-and-confidence
        // list, and the flag is set.
        val dealWithResult = productDetector.dealWithProduct { success, message, nameAndConf ->
            if (scanMode) {
                if (success == false) {
                    if (!message.isNullOrBlank()) {
                        scanModePictureDetectMessageLiveData.postValue(message)
                    }
                } else if (success == null) {
                    if (!message.isNullOrBlank()) {
                        scanModePictureDetectMessageLiveData.postValue(message)
                    }
                }
            } else {
                if (success == false) {
                    if (!message.isNullOrBlank()) {
                        hasNotifyDetectFailureReasonWhenCheckingExternalPicture = true
                        externalPictureDetectMessageLiveData.postValue(Pair(message, nameAndConf))
                    }
                }
            }
        }
        // A missing bitmap returns false before anything is stored, so the bitmaps and fields from
        // the previous check stay untouched.
        val clipBitmap = dealWithResult.clipBitmap ?: return false
        val detectAreaBitmap = dealWithResult.detectAreaBitmap ?: return false
        // saveBitmap recycles the bitmaps held from the previous check before keeping these.
        saveBitmap(clipBitmap, detectAreaBitmap)
        product = dealWithResult.product

        pictureDetectResultRect.set(dealWithResult.pictureDetectResultRect)

        flowerPoint = dealWithResult.flowerPoint

        mCropBitmap = dealWithResult.cropPosition

        // The bitmaps and fields above are stored whatever the outcome; a null success counts as
        // false.
        return dealWithResult.success ?: false
    }

    /**
     * Saves both bitmaps as JPEGs under the external files "image" directory and publishes their
     * paths with product, flower point, models string and crop position as a DetectToUniBean.
     */
    fun putDetectToUni(

        detectResultList: java.util.ArrayList<Pair<String, Float>>,
        bitmap: Bitmap,
        bitmap2: Bitmap,
        product: String,
        flowerPoint: Point?,
        type: Int,
        list: String?,
        cropBitmap: CropBitmap?

    ) {

        launch({

            Log.e("TAG", "=======bitmap=1======${bitmap.byteCount}")
            Log.e("TAG", "=======bitmap=2======${bitmap2.byteCount}")

            // Set before the saves, so type changes even when saving fails.
            this@DetectViewModel.type = type

            val pictureDetectResultFilePath =
                ContextHolder.context.getExternalFilesDir(null).toString() + "/image"

            // Each path reads System.currentTimeMillis() on its own, so the two timestamps can
            // differ by a millisecond.
            val pictureDetectResultBitmap =
                ContextHolder.context.getExternalFilesDir(null)
                    .toString() + "/image/" + System.currentTimeMillis() + "pic_center.jpg"


            val pictureDetectResultBitmapOriginal =
                ContextHolder.context.getExternalFilesDir(null)
                    .toString() + "/image/" + System.currentTimeMillis() + "pic_org.jpg"

            // An existing directory is emptied and created again, so only the files from the
            // latest call remain.
            val file = File(pictureDetectResultFilePath)
            if (file.exists()) {
                FileProviderCompat.deleteFilesByDirectory(file)
                file.mkdirs()

            } else {
                file.mkdirs()

            }
            // With && the second save is skipped when the first fails, and the whole call counts
            // as failed.
            val savedSuccessfully = withContext(Dispatchers.IO) {
                (ImageUtils.save(
                    bitmap, pictureDetectResultBitmap,
                    Bitmap.CompressFormat.JPEG
                )
                        && ImageUtils.save(
                    bitmap2, pictureDetectResultBitmapOriginal,
                    Bitmap.CompressFormat.JPEG
                ))
            }
            // The error is posted first. The throw then ends the coroutine before
            // detectResultToUniData is set.
            if (!savedSuccessfully) {

                detectResultErrorLiveData.value = ApiException(
                    ContextHolder.context.getString(R.string.error_image),
                    ContextHolder.context.getString(R.string.error_image)
                )
                throw IOException(
                    "file save error"
                )

            } else {
                // The bean carries file paths, not bitmaps; flower coordinates stay unset when
                // flowerPoint is null.
                val dataInfo = DetectToUniBean()
                dataInfo.picCenterFile = pictureDetectResultBitmap
                dataInfo.picOrgFile = pictureDetectResultBitmapOriginal
                dataInfo.product = product
                flowerPoint?.let {
                    dataInfo.flowerPointX = it.x
                    dataInfo.flowerPointY = it.y
                }
                dataInfo.models = list
                if (cropBitmap != null) {
                    // The crop position is serialized to a JSON string only when one exists.
                    dataInfo.bitmap = cropBitmap.toJson()
                }

                detectResultToUniData.value = dataInfo
            }



        })

    }


    /**
     * Saves both bitmaps to cache, sends them with product and flower point to the server, and on
     * success downloads the result image into detectResultImage before publishing the result.
     */
    fun uploadAndDetect(

        detectResultList: java.util.ArrayList<Pair<String, Float>>,
        bitmap: Bitmap,
        bitmap2: Bitmap,
        product: String,
        flowerPoint: Point?,
        type: Int
    ) {
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        launch({

            this@DetectViewModel.type = type
            // Fixed cache names, so each call overwrites the files sent by the previous upload.
            val pictureDetectResultBitmap =
                File(ContextHolder.context.cacheDir, "pic_center.jpg")
            val pictureDetectResultBitmapOriginal =
                File(ContextHolder.context.cacheDir, "pic_org.jpg")

            val savedSuccessfully = withContext(Dispatchers.IO) {
                (ImageUtils.save(
                    bitmap, pictureDetectResultBitmap,
                    Bitmap.CompressFormat.JPEG
                )
                        && ImageUtils.save(
                    bitmap2, pictureDetectResultBitmapOriginal,
                    Bitmap.CompressFormat.JPEG
                ))
            }
            // The throw leaves the first launch block and is handled in the second one, which
            // publishes the throwable and a null result.
            if (!savedSuccessfully) {
                throw IOException(
                    "file save error"
                )
            }
            val detectResultData = withContext(Dispatchers.Default) {


                Log.e("TAG", "=======${flowerPoint?.x}====${flowerPoint?.y}")


                val data = Repository.check(
                    pictureDetectResultBitmap,
                    pictureDetectResultBitmapOriginal,
                    product,
                    flowerPoint?.x,
                    flowerPoint?.y
                )
                // A non-zero result code is returned as is, skipping the URL checks and the
                // download.
                if (data.result != 0) {
                    return@withContext data
                }
                val resultUrl = data.resultUrl
                if (resultUrl.isNullOrBlank()) {
                    throw ApiException(null, "no detect result url")
                }
                val orgUrl = data.orgUrl
                if (orgUrl.isNullOrBlank()) {
                    throw ApiException(null, "no detect org url")
                }

                val centerUrl = data.centerUrl
                if (centerUrl.isNullOrBlank()) {
                    throw ApiException(null, "no detect center url")
                }
                // Only resultUrl is downloaded; orgUrl and centerUrl must still be non-blank for
                // the call to succeed.
                detectResultImage = Repository.downloadImage(resultUrl)
                    ?: throw ApiException(null, "download detect result bitmap fail")
                data
            }
            // A non-zero code becomes an ApiException carrying the code as text and the server's
            // error, and any held result image is released.
            if (detectResultData.result != 0) {
                detectResultErrorLiveData.value =
                    ApiException(detectResultData.result.toString(), detectResultData.error)
                detectResultImage?.recycle()
                detectResultImage = null
                detectResultLiveData.value = null
            } else {
                detectResultLiveData.value = Pair(detectResultData, detectResultList)

            }
        }, {
            // Any throwable from saving, the request or the download ends here with a null result
            // and the result image released.
            throwableLiveData.value = it
            detectResultLiveData.value = null
            detectResultImage?.recycle()
            detectResultImage = null
        }, {
            // Runs in the third block handed to launch, after either the success or the error
            // path.
            responseStateLiveData.value = ResponseState.TYPE_UNKNOWN
        })
    }

    /**
     * Quit handshake: a quit requested with notifyToQuit is posted to quitSigningLiveData only
     * when a run reports it stopped. quitSignal is not reset here, so every later stop posts true
     * again.
     */
    fun setDetectStatus(running: Boolean) {
        sdkDetectionRunning = running
        if (!running && quitSignal == true) {
            quitSigningLiveData.postValue(true)
        }
    }

    fun isDetectionRunning() = sdkDetectionRunning

    fun notifyToQuit() {
        quitSignal = true
    }


    /**
     * True only when both held bitmaps exist and are not recycled and a product name is set.
     */
    fun isDetectResultAllReady(): Boolean {
        return detectAreaBitmap != null && !detectAreaBitmap!!.isRecycled
                && clipBitmap != null && !clipBitmap!!.isRecycled
                && !product.isNullOrEmpty()
    }

    /**
     * Recycling first means a caller still drawing the old clip or detect-area bitmap holds a
     * recycled bitmap afterwards.
     */
    private fun saveBitmap(clipBitmap: Bitmap, detectAreaBitmap: Bitmap) {
        removeAllBitmap()
        this.clipBitmap = clipBitmap
        this.detectAreaBitmap = detectAreaBitmap
    }

    /**
     * Recycled bitmaps are skipped, and both fields end null either way.
     */
    fun removeAllBitmap() {
        if (clipBitmap != null && !clipBitmap!!.isRecycled) {
            clipBitmap!!.recycle()
        }
        clipBitmap = null
        if (detectAreaBitmap != null && !detectAreaBitmap!!.isRecycled) {
            detectAreaBitmap!!.recycle()
        }
        detectAreaBitmap = null
    }

    /**
     * Receives true from setDetectStatus once a quit was requested and detection stopped.
     */
    val quitSigningLiveData = MutableLiveData<Boolean>()

    /**
     * Clears the detect rect, result image, product, flower point and both held bitmaps.
     */
    fun clearAllDetectResult() {
        detectAreaRect.setEmpty()
        detectResultImage?.recycle()
        detectResultImage = null
        product = null
        flowerPoint = null
        removeAllBitmap()
    }

    /**
     * Releases the result image and the held bitmaps when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        if (detectResultImage != null && !detectResultImage!!.isRecycled) {
            detectResultImage!!.recycle()
        }
        detectResultImage = null
        removeAllBitmap()
    }

    /**
     * Fetches the paper parameters, stores them as JSON in shared preferences under
     * "TestPaperType" and publishes the JSON; null data leaves both untouched.
     */
    fun getParam() {
        launch({



                val context = ContextHolder.context
                val data =
                    Repository.getParam()
                var json: String? = null
                if (data != null) {
                    json = JsonUtils.toJSON(data)
                    // A null JSON skips the preference write but is still published as null.
                    if (json != null) {
                        SPUtils.setSharedStringData(
                            context,
                            "TestPaperType",
                            json
                        )
                    }
                    mTestPaperBean.value = json
                }


        })

    }

    /**
     * True after checkDetectResult posts a reason to externalPictureDetectMessageLiveData; reset
     * at the start of each check.
     */
    var hasNotifyDetectFailureReasonWhenCheckingExternalPicture = false
        private set


    /**
     * Drops items at or below the threshold, then keeps at most about 50 by giving each run of
     * equal names a quota, and renumbers the kept items from 1. Every kept item must have a
     * non-null name and rect.
     */
    private fun filterDetectListByConfidence(
        detectResultList: List<DetectResultModel>,
        confidences: Float
    ):
            List<DetectResultModel> {
        val result = java.util.ArrayList<DetectResultModel>()

        val neededList: MutableList<DetectResultModel> = detectResultList.toMutableList()
        val iterator = neededList.iterator()
        while (iterator.hasNext()) {
            val data = iterator.next()
            // Strictly greater is kept: with a threshold of 0.2, an item at 0.2 is removed and one
            // at 0.21 stays.
            if (data.confidence <= confidences) {
                iterator.remove()
            }
        }
        val maxSize = 50
        var realMaxSize = if (neededList.size > maxSize) {
            maxSize
        } else {
            neededList.size
        }
        // The quota path runs when 50 or more items remain, including exactly 50.
        if (realMaxSize == maxSize) {
            var typeCount = 1

            // Counts runs of adjacent equal names, so a name split into two runs counts twice and
            // gets two quotas.
            for (index in 1 until neededList.size) {
                if (neededList[index].name != neededList[index - 1].name) {
                    typeCount++
                }
            }
            typeCount = Math.min(typeCount, realMaxSize)
            // Example: 40 "pt" then 20 "bdl" give typeCount 2 and a quota of 25, so 25 pt and all
            // 20 bdl are kept, 45 items in all.
            var maxCountPerType = realMaxSize / typeCount
            var currentCountPerType = maxCountPerType
            var lastTagName = ""
            var newIndex = 0
            // The first item of every run is always kept, and the run's later items only while its
            // quota lasts.
            neededList.forEach { data ->
                if (data.name != lastTagName) {
                    // The run's first item counts towards its quota.
                    currentCountPerType = maxCountPerType - 1
                    lastTagName = data.name!!
                    newIndex++
                    result.add(
                        DetectResultModel(
                            newIndex,
                            data.name,
                            data.confidence,
                            data.rect!!
                        )
                    )
                } else {
                    if (currentCountPerType > 0) {
                        newIndex++
                        result.add(
                            DetectResultModel(
                                newIndex,
                                data.name,
                                data.confidence,
                                data.rect!!
                            )
                        )
                        currentCountPerType--
                    }
                }
            }
        } else {
            // Fewer than 50 items are all kept in their order, numbered 1 to n.
            for (index in 0 until realMaxSize) {
                val data = neededList[index]
                result.add(
                    DetectResultModel(
                        index + 1, data.name, data.confidence,
                        data.rect!!
                    )
                )
            }
        }
        return result
    }
}
