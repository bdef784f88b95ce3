package com.dalnolin.mediakit.render.filter;

/**
 * The declaration order is relied on. GlFilterConfig.Builder validates magic and transition types
 * by ordinal ranges, so reordering or inserting entries changes which types are accepted.
 */
public enum GlFilterType {
    /**
     * The magic range runs from here through MAGIC_SWEETS.
     */
    MAGIC_SAKURA, //樱花
    MAGIC_AIR,
    MAGIC_CALM, //恬静
    MAGIC_LATTE, //拿铁
    MAGIC_IDEAL,
    MAGIC_ANTIQUE,
    MAGIC_RECORDS, //唱片
    MAGIC_PHOTOGRAPH,
    MAGIC_ROMANCE, //浪漫
    MAGIC_WHITENING, //美白
    MAGIC_SUNSET, //日落
    MAGIC_SUNRAISE, //日出
    MAGIC_NOSTALGIA, //怀旧
    MAGIC_PIXAR, //皮克斯
    MAGIC_EMOTION, //情绪
    MAGIC_TENDER, //柔嫩
    MAGIC_COOL, //酷
    MAGIC_EVERGREEN,
    MAGIC_SUNNY, //阳光
    MAGIC_INKWELL, //墨水
    MAGIC_SKETCH, //素描
    MAGIC_CRAYON, //蜡笔
    MAGIC_WARM, //温暖
    MAGIC_FRAGRANT, //香浓
    MAGIC_VIBRANT, //明亮
    MAGIC_FAIRY, //梦幻
    MAGIC_SWEETS,//美味

    /**
     * The transition range runs from here through TRANSITION_WIPE_RIGHT.
     */
    TRANSITION_BOUNCE, //弹性
    TRANSITION_BUFFERFLY_WAVE,//蝴蝶
    TRANSITION_CIRCLE_OPEN,//圆圈打开
    TRANSITION_COLOR_PHASE,
    TRANSITION_COLOR_DISTANCE,//距离上色
    TRANSITION_CROSS_WRAP,//交叉编织
    TRANSITION_CROSS_ZOOM,//交叉缩放
    TRANSITION_CUBE,//立方体
    TRANSITION_DIRECTION,//方向
    TRANSITION_DIRECTION_WRAP,//方向编织
    TRANSITION_DREAMY,//梦幻
    TRANSITION_DREAMY_ZOOM,//梦幻缩放
    TRANSITION_FADE_COLOR,//渐变颜色
    TRANSITION_FLUEYE,
    TRANSITION_GLITCH_MEMORIES,//记忆干扰
    TRANSITION_INVERTED_PAGE_CURL,//逆向卷曲
    TRANSITION_LINEAR_BLUE,//线性模糊
    TRANSITION_MOSAIC,//马赛克
    TRANSITION_PERLIN,
    TRANSITION_PIXELIZE,//像素化
    TRANSITION_RADIAL,//径向
    TRANSITION_RIPPLE,//波纹
    TRANSITION_SIMPLE_ZOOM,//简单缩放
    TRANSITION_SQUEEZE,//挤压
    TRANSITION_STERAO_VIEWER,//立体视觉
    TRANSITION_SWAP,//交换
    TRANSITION_WATER_DROP,//水滴
    TRANSITION_WINDOW_SLICE,//窗口切片
    TRANSITION_WIPE_RIGHT,//右擦除

    /**
     * Editor entries fall outside both ranges and are set through their own builder methods.
     */
    EDITOR_CROP,
    EDITOR_CLIP,
    EDITOR_COMPRESS,
    EDITOR_ROTATE,
    EDITOR_FITMODE,
    EDITOR_TIMESCALE,
    EDITOR_MUTE,
    EDITOR_PITCH_CHANGE,
    EDITOR_FLIP_VERTICAL,
    EDITOR_FLIP_HORIZONTAL,
    UNKNOWN,
}
