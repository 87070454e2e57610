/*
 * Holds one tuning module's parameter groups, looks parameters up by key through a lazily built
 * map, reads the module's on/off switch from a fixed set of keys, and keeps two saved snapshots of
 * the groups. Saving and loading both deep-copy through ParamGroupBean.clone, so the live groups
 * and a snapshot never share parameter objects.
 */
package com.zalrato.isp.tuning.core.bean;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 模块的javaBean封装类
 *
 * @see ParamGroupBean
 * @see UndoBean
 * @see ParamBean
 */
@Data
public class ModuleBean {

    /**
     * 用于唯一标识模块的名字
     */
    private String moduleName;

    /**
     * 为模块自定义的显示名
     */
    private String label;

    /**
     * 属于该模块的参数组
     */
    private List<ParamGroupBean> paramGroups;

    /**
     * 模块中所有参数的键值对,用于快速找到所需要的参数
     */
    private transient Map<String, ParamBean> paramBeanMap;

    /**
     * 撤销恢复工具类
     */
    private transient UndoBean undoBean;

    /**
     * 第一组参数集合
     */
    private transient List<ParamGroupBean> paramGroupsSet1;

    /**
     * 第二组参数集合
     */
    private transient List<ParamGroupBean> paramGroupsSet2;

    private boolean isParamCloned = false;

    /**
     * 模块是否隐藏
     */
    private boolean isHide = false;

    /**
     * Only this constructor creates the UndoBean; the named constructor below leaves undoBean
     * null.
     */
    public ModuleBean() {
        undoBean = new UndoBean();
    }

    public ModuleBean(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Any of these keys marks the module's switch parameter; as a HashSet, it is not iterated in
     * the listed order.
     */
    public static final Set<String> enableKeySet = new HashSet<String>() {
        {
            add("enable");
            add("isEnable");
            add("driverLoad");
            add("isDriverLoad");
            add("deMosaicEnable");
            add("expandEnable");
            add("isTnr");
        }
    };

    /**
     * 根据ParamBean的key属性获取ParamBean对象,这个方法是封装讲究,外部使用的时候无需关心内部关于map还是list的实现
     */
    public ParamBean findParamBeanByKey(String key) {
        // Built once from every group on first lookup; if two groups hold the same key, the later
        // group's parameter wins. Only loadFromSet clears it, so replacing paramGroups otherwise
        // leaves a stale map.
        if (paramBeanMap == null) {
            paramBeanMap = new HashMap<>();
            for (ParamGroupBean paramGroupBean : paramGroups) {
                paramGroupBean.getParams().stream().forEach(o -> paramBeanMap.put(o.getKey(), o));
            }
        }
        return paramBeanMap.get(key);
    }

    /**
     * 获取模块是否enable了
     */

    public Boolean getModuleEnable() {
        // 寻找参数列表里有没有开关
        Optional<String> result = enableKeySet.stream().filter((
                e -> findParamBeanByKey(e) != null)).findFirst();

        // A module with no switch key, or whose switch has no value, counts as enabled; with
        // several switch keys present, the one used follows hash order.
        if (result.isPresent()) {
            ParamBean paramBean = findParamBeanByKey(result.get());
            if (paramBean.getValue() == null || paramBean.getValue().getValue() == null) {
                return true;
            }
            if (paramBean.getValue().getValue() instanceof Boolean) {
                return (Boolean) (paramBean.getValue().getValue());
            } else {
                // Non-Boolean values are read as an Integer where only 1 means enabled, so 0 or 2
                // give false.
                return new Boolean(((Integer) paramBean.getValue().getValue()).intValue() == 1);
            }
        } else {
            return true;
        }
    }

    /**
     * 对参数组列表利用json进行深拷贝
     *
     * @see ParamGroupBean#clone
     */
    private List<ParamGroupBean> cloneParamGroupBeans(List<ParamGroupBean> paramGroupBeanList) {
        List<ParamGroupBean> newParamGroups = new ArrayList<>();
        for (ParamGroupBean paramGroupBean : paramGroupBeanList) {
            ParamGroupBean newParamGroupBean = paramGroupBean.clone();
            newParamGroups.add(newParamGroupBean);
        }
        return newParamGroups;
    }

    public Boolean hasSetData(int set) {
        // The assert checks only when assertions are enabled; otherwise any value other than 1
        // selects set 2.
        assert (set == 1 || set == 2);
        return set == 1 ? paramGroupsSet1 != null : paramGroupsSet2 != null;
    }

    /**
     * 参数存档功能:将这个模块的参数保存到集合1或者集合2中
     *
     * @param set
     */
    public void saveToSet(int set) {
        assert (set == 1 || set == 2);
        // Copying keeps later edits to paramGroups out of the snapshot.
        List<ParamGroupBean> newParamGroups = cloneParamGroupBeans(paramGroups);
        if (set == 1) {
            paramGroupsSet1 = newParamGroups;
        } else {
            paramGroupsSet2 = newParamGroups;
        }
    }

    /**
     * 参数读档功能:从集合1或者集合2中导出存档的数据放到ModuleBean的成员变量paramGroups中
     */
    public void loadFromSet(int set) {
        /*
        利用json深拷贝
         */
        assert (set == 1 || set == 2);
        // Copied again so the snapshot survives for later loads; the set must have been saved
        // first (see hasSetData), since a null snapshot fails in the copy loop.
        List<ParamGroupBean> newParamGroups = cloneParamGroupBeans(set == 1 ? paramGroupsSet1 : paramGroupsSet2);
        paramGroups = newParamGroups;
        // 读取存档后paramBeanMap指向的哈希表里的ParamBean都变成了无效的数据，将其设置成不指向任何内容
        paramBeanMap = null;
    }

    public String getShowName() {
        // A null or empty label falls back to the module name.
        if(label == null || label.length() == 0) {
            return moduleName;
        }
        return label;
    }

}
