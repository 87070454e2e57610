/*
 * Keeps an undo history and a redo history of parameter changes, each entry pairing an old and a
 * new ParamBean. Undoing moves the newest undo entry to the redo list and returns its old value,
 * and redoing moves it back and returns its new value. Pushing a new change while redo entries
 * exist first moves them back into the undo list in their original order, followed by a
 * bookkeeping entry. Both lists are capped at MAX_UNDO_COUNT by dropping entries from the front.
 */
package com.zalrato.isp.tuning.core.bean;

import java.util.Collections;
import java.util.LinkedList;

import lombok.Data;

/**
 * 撤销记录列表
 */
public class UndoBean {
    /**
     * 保存的最大撤销次数
     */
    private static final Integer MAX_UNDO_COUNT = 10;
    /**
     * 撤销列表
     */
    private LinkedList<ModificationBean> undoList;
    /**
     * 重做列表
     */
    private LinkedList<ModificationBean> redoList;

    public UndoBean() {
        undoList = new LinkedList<>();
        redoList = new LinkedList<>();
    }


    public LinkedList<ModificationBean> getUndoList() {
        return undoList;
    }

    public LinkedList<ModificationBean> getRedoList() {
        return redoList;
    }

    @Data
    public class ModificationBean {
        ParamBean oldValue;
        ParamBean newValue;
    }

    /**
     * Scans from the front, which holds the first entry undone in the current run, and returns the
     * value inside the first match's new value, or null when nothing matches.
     */
    public Object getFirstRedoByKey(String key) {
        for (ModificationBean redo : redoList) {
            if (redo.getNewValue().getKey().compareTo(key) == 0) {
                return redo.getNewValue().getValue().getValue();
            }
        }
        return null;
    }

    public Object getLastUndoByKey(String key) {
        // Keeps the index of the last match so that the most recent change for the key wins; -1
        // means no match and yields null.
        int last=-1;
        int index=0;
        for (ModificationBean undo : undoList) {
            if (undo.getNewValue().getKey().compareTo(key) == 0) {
                last=index;
            }
            index++;
        }
        return last<0?null:undoList.get(last).getNewValue().getValue().getValue();
    }

    public void pushUndoValue(ParamBean oldValue, ParamBean newValue) {
        // 添加新的撤销记录
        ModificationBean undo = new ModificationBean();
        ModificationBean saveBean = new ModificationBean();
        //如果有重做记录，保存当前的值到undo记录
        if (redoList.size() > 0) {
            // The key and values are read before the redo entries are moved, so getLastUndoByKey
            // sees only the undo list as it stood.
            String key = redoList.getFirst().getNewValue().getKey();
            saveBean.oldValue = redoList.getFirst().getNewValue().clone();
            saveBean.newValue = saveBean.oldValue.clone();
            if (getLastUndoByKey(key) != null)
                saveBean.newValue.getValue().setCurrentValue(getLastUndoByKey(key));
            else
                saveBean.newValue.getValue().setCurrentValue(saveBean.oldValue.getValue().getValue());
            //反转，保存为原始顺序
            Collections.reverse(redoList);
            // For example, undo [A,B,C] undone twice gives undo [A] and redo [C,B]; pushing D
            // reverses redo to [B,C] and ends with undo [A,B,C,save,D].
            while (redoList.size() > 0) {
                undoList.addLast(redoList.getFirst());
                redoList.removeFirst();
            }
            undoList.addLast(saveBean);
        }
        undo.setOldValue(oldValue);
        undo.setNewValue(newValue);
        undoList.addLast(undo);
        // The oldest entries are removed until at most MAX_UNDO_COUNT remain, also after a merge
        // that appends several entries.
        while (undoList.size() > MAX_UNDO_COUNT)
            undoList.removeFirst();
    }

    public ParamBean popUndoValue() {
        if (undoList.size() == 0) {
            return null;
        }
        ModificationBean modificationBean = undoList.removeLast();
        //添加记录到重做列表
        redoList.addLast(modificationBean);
        // The redo list is capped the same way, and removeFirst drops the earliest-undone entry.
        if (redoList.size() > MAX_UNDO_COUNT)
            redoList.removeFirst();
        return modificationBean.getOldValue();
    }

    public ParamBean popRedoValue() {
        if (redoList.size() == 0) {
            return null;
        }
        ModificationBean modificationBean = redoList.removeLast();
        //添加记录到撤销列表
        undoList.addLast(modificationBean);
        // If the cap is exceeded, the oldest undo entry is lost when a redone entry returns.
        if (undoList.size() > MAX_UNDO_COUNT)
            undoList.removeFirst();
        return modificationBean.getNewValue();
    }

    public void clear() {
        undoList.clear();
        redoList.clear();
    }

    public int getUndoLength() {
        return undoList.size();
    }

    public int getRedoLength() {
        return redoList.size();
    }
}
