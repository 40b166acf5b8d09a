package com.quaberel.ovulation.app.module.bean

/**
 * Every field is a non-null String with no default, so constructing one requires a value for each
 * key. Several names match the product codes listed on DetectToUniBean.product, such as pt, bdl,
 * zy and flower.
 */
data class BackObj(val backEnd: String,
                   val backMid: String,
                   val backStart: String,
                   val bdl: String,
                   val bdl_logo: String,
                   val flower: String,
                   val knife_bdl: String,
                   val knife_bdl_logo: String,
                   val knife_pt: String,
                   val knife_pt_logo: String,
                   val max: String,
                   val pen_bdl: String,
                   val pen_bdl_logo: String,
                   val pen_bdl_window: String,
                   val pen_flower: String,
                   val pen_no_lid: String,
                   val pen_pt: String,
                   val pen_pt_lid: String,
                   val pen_zy_lid: String,
                   val pt: String,
                   val pt_auto: String,
                   val pt_auto_logo: String,
                   val pt_auto_max: String,
                   val pt_logo: String,
                   val pt_usa: String,
                   val pt_usa_logo: String,
                   val readControl: String,
                   val zy: String,
                   val zy_auto: String,
                   val zy_auto_logo: String,
                   val zy_logo: String)
