/*
 * Every field is a nullable var with a default, so a JSON parser can build the objects empty and
 * fill in what the answer holds. @Parcelize lets CameraActivity put the parsed object into the
 * result screen's Intent. CameraActivity.resultClass picks the class for each type. Most answers
 * are a list of named results, landmark and currency answers are one object, and text is a list of
 * words.
 */
package com.taldavia.camera.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

// Answers of the recognition service; field names are its JSON names.

@Parcelize
class ImageDetectData(var result_num: Int? = null, var result: List<ImageFeature>? = null) : Parcelable

@Parcelize
class ImageFeature(var keyword: String? = null) : Parcelable

@Parcelize
class ImageLogoData(var result: List<NamedResult>? = null) : Parcelable

@Parcelize
class ImageDishData(var result: List<NamedResult>? = null) : Parcelable

@Parcelize
class DetectPlantData(var result: List<NamedResult>? = null) : Parcelable

@Parcelize
class DetectAnimalData(var result: List<NamedResult>? = null) : Parcelable

@Parcelize
class DetectIngredientData(var result: List<NamedResult>? = null) : Parcelable

@Parcelize
class NamedResult(var name: String? = null) : Parcelable

@Parcelize
class ImageLandmarkData(var result: LandmarkResult? = null) : Parcelable

@Parcelize
class LandmarkResult(var landmark: String? = null) : Parcelable

@Parcelize
class ImageCurrencyData(var result: CurrencyResult? = null) : Parcelable

@Parcelize
class CurrencyResult(var currencyName: String? = null, var currencyDenomination: String? = null) : Parcelable

@Parcelize
class DetectTxtData(var words_result: List<TxtWords>? = null) : Parcelable

@Parcelize
class TxtWords(var words: String? = null) : Parcelable
