package com.quaberel.ovulation.app.module.bean

import java.io.Serializable

/**
 * Every property defaults to null, so a fresh instance carries no values. flowerPointX and
 * flowerPointY are nullable Ints, so an unset point is null rather than zero.
 */
class DetectToUniBean : Serializable{
    var bitmap: String? = null
    var models: String? = null
    var flowerPointX: Int? = null
    var flowerPointY: Int? = null
    var picOrgFile: String?=null //盒子上的整张原图的base64
    var picCenterFile: String? = null //盒子上的基础图中生成缩小的base64
    var product: String? = null //品牌 "pt" --- 排卵试纸(含自动读取) "knife_pt" --- 排卵试纸(刀片) "pen_pt" --- 试纸(笔) "pen_pt_lid" --- 试纸(有盖试纸笔) "pt_usa" --- 排卵试纸 "bdl" --- 验孕试纸 "knife_bdl" --- 验孕试纸(刀片) "pen_bdl" --- 验孕试纸(笔) "pen_bdl_window" --- 验孕试纸笔(有摄像头) "zy" --- 唾液测试仪 "flower" --- 花瓣试纸
}
