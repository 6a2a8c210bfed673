/*
 * Writes, updates and removes full-text documents and index fields for business entities, and
 * records field-index status in a monitor table. Each public method hands off to one private
 * storage method. That method optionally wraps the call in optLogOut/optEndLog timing, uses the
 * inherited storage against dataIndexName and type "t_data", and logs any failure before
 * rethrowing it as a KDException. A document's id comes from
 * CommonUtil.getIdByEntityNamePkId(entityName, pkId). Stored field names are a lowercased property
 * name in language or pinyin form, plus "_" and the data type. Inserts, deletes and property
 * add/delete all build names this way and so must stay in step.
 */
package kd.bos.fulltext.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.fulltext.monitor.FtMonitorMeta;
import kd.bos.fulltext.storage.BatchFieldValue;
import kd.bos.fulltext.storage.FieldIndex;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

 public class FullTextUpdaterImpl extends FullTextImplBase implements FullTextUpdater {

     private static Log log = LogFactory.getLog(FullTextUpdaterImpl.class);

     protected static ExecutorService es = ThreadPools.newCachedExecutorService("FullTextUpdater-Thread", 5, 50);

     /**
      * Binds the updater to a region through the base class's init. This runs before any storage
      * call is possible, because every method relies on the inherited storage, index name and
      * monitor access.
      */
     public FullTextUpdaterImpl(String region) {
         init(region);
     }

     @Override
     public void addProperty(String entityName, MatchProperty[] matchProperties) {
         addPropertyStorage(entityName, matchProperties);
     }

     @Override
     public void deleteProperty(String entityName, MatchProperty... matchProperties) {
         deletePropertyStorage(entityName, matchProperties);
     }

     /**
      * Insert and update both go through saveStorage with the same composite document id. Any
      * difference between creating and replacing a document is left to the storage's batchSave.
      */
     @Override
     public void insert(String entityName, Object id, PropertyValue[] values) {

         saveStorage(entityName, id, values);
     }

     @Override
     public void insert(String entityName, BatchValue[] batchValues) {
         batchSaveStorage(entityName, batchValues);
     }

     @Override
     public void update(String entityName, Object id, PropertyValue[] values) {
         saveStorage(entityName, id, values);
     }

     @Override
     public void update(String entityName, BatchValue[] batchValues) {
         batchSaveStorage(entityName, batchValues);
     }

     @Override
     public void delete(String entityName, Object id) {
         deleteStorage(entityName, id);
     }

     @Override
     public void delete(String entityName, Object[] ids) {
         batchDeleteStorage(entityName, ids);
     }

     @Override
     public void refresh() {
         refreshStorage();
     }

     @Override
     public void deleteAll(String entityName) {
         deleteAllStorage(entityName);
     }

     /**
      * Turns property values into storage fields. Entries that are null are skipped, so the result
      * can be shorter than the input. The array itself must not be null. Take a property "Name" of
      * data type T: it yields a field named getLangPN("name", lang)+"_T". If pinyin is enabled, it
      * also yields getPinyinPN("name")+"_T", and that pinyin field is added first.
      */
     private FieldValue[] pvToFVArray(PropertyValue[] values) throws BadHanyuPinyinOutputFormatCombination {

         List<FieldValue> fvList = new ArrayList<>();
         for (PropertyValue value : values) {

             if (value == null) {
                 continue;
             }

             Object fieldValue = value.getValue();
             FTDataType dataType = value.getDataType();
             Lang lang = value.getLang();

             // The property name must be non-null. It is lowercased so that the same property
             // always maps to one field name, whatever its case on input.
             String propertyName = value.getPropertyName().toLowerCase();
             String fieldName = CommonUtil.getLangPN(propertyName, lang);
             // 配置下属性是否拼音化处理
             if (value.isWithPinyin()) {
                 // The value is turned into text with String.valueOf, so non-string values are
                 // converted to pinyin too. A null value gives a null pinyin field rather than the
                 // text "null".
                 FieldValue fvPinyin = new FieldValue(CommonUtil.getPinyinPN(propertyName) + "_" + dataType.toString(),
                             fieldValue == null ? null : PinYinUtil.getMergePinyin(String.valueOf(fieldValue)));
                 fvList.add(fvPinyin);
             }
             FieldValue fv = new FieldValue(fieldName + "_" + dataType.toString(), fieldValue);
             fvList.add(fv);
         }
         return fvList.toArray(new FieldValue[fvList.size()]);
     }

     /**
      * Builds a full document. It puts the primary key as a string under "pkid" and the entity
      * name under "entityname" before the property fields. deleteAllStorage and
      * deletePropertyStorage later select an entity's documents by that "entityname" field.
      */
     private FieldValue[] bvToFVArray(String entityName, BatchValue batchValue)
             throws BadHanyuPinyinOutputFormatCombination {
         List<FieldValue> fvList = new ArrayList<>();

         Object pkId = batchValue.getId();
         FieldValue fvPkId = new FieldValue("pkid", String.valueOf(pkId));
         fvList.add(fvPkId);

         FieldValue fvEntityName = new FieldValue("entityname", entityName);
         fvList.add(fvEntityName);

         PropertyValue[] values = batchValue.getValues();
         Collections.addAll(fvList, pvToFVArray(values));


         return fvList.toArray(new FieldValue[fvList.size()]);
     }

     /**
      * 新增、更新信息-store
      */
     private void saveStorage(String entityName, Object id, PropertyValue[] values) {
         // 接日志埋点-开始
         long ts = 0L;
         // The operation label is ":insert" for both insert and update, because both arrive here.
         // Only the timing log sees this label.
         String opt = entityName + ":insert";
         if (enableOptLogOut) {
             ts = optLogOut(opt, values);
         }
         try {
             // Wraps the single id into a BatchValue so that single and batch saves build
             // identical documents.
             FieldValue[] insertFields = bvToFVArray(entityName, new BatchValue(id, values));
             // This document id is the same value deleteStorage and batchDeleteStorage match
             // against "_id". A saved record can only be deleted if the entity name and id are the
             // same.
             BatchFieldValue bfv = new BatchFieldValue(CommonUtil.getIdByEntityNamePkId(entityName, id),
                             insertFields);

             storage.batchSave(this.dataIndexName, "t_data", bfv);
         } catch (Exception e) {
             log.error("FullText error:" + CommonUtil.getStackTrace(e));
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {"fulltext insert error:" + e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }

     }

     /**
      * 批量新增、更新信息-store
      */
     private void batchSaveStorage(String entityName, BatchValue[] batchValues) {
         // 接日志埋点-开始
         long ts = 0L;
         String opt = entityName + ":insert";
         if (enableOptLogOut) {
             ts = optLogOut(opt, batchValues);
         }
         try {

             // Builds one BatchFieldValue per input value. All of them go to storage in a single
             // batchSave call, with no chunking, unlike batch delete. An empty input sends an
             // empty array.
             List<BatchFieldValue> bfvs = new ArrayList<>(16);
             for (BatchValue bv : batchValues) {
                 bfvs.add(new BatchFieldValue(CommonUtil.getIdByEntityNamePkId(entityName, bv.getId()),
                                 bvToFVArray(entityName, bv)));
             }
             BatchFieldValue[] bfvsArr = new BatchFieldValue[bfvs.size()];
             bfvsArr = bfvs.toArray(bfvsArr);
             storage.batchSave(this.dataIndexName, "t_data", bfvsArr);
         } catch (Exception e) {
             log.error("FullText error:" + CommonUtil.getStackTrace(e));
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {"fulltext insert error:" + e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }
     }

     /**
      * 删除数据-store
      */
     private void deleteStorage(String entityName, Object id) {
         // 接日志埋点-开始
         long ts = 0L;
         String opt = entityName + ":delete";
         if (enableOptLogOut) {
             ts = optLogOut(opt, new Object[] {id});
         }
         try {
             // Removes exactly one document by equality on the composite "_id".
             storage.deleteByQuery(this.dataIndexName, "t_data",
                             new FilterField("_id", FTCompare.EQ.toString(),
                                             CommonUtil.getIdByEntityNamePkId(entityName, id)));
         } catch (Exception e) {
             log.error("FullText error:" + CommonUtil.getStackTrace(e));
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {"fulltext delete error:" + e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }

     }

     /**
      * 批量删除数据-store
      */
     private void batchDeleteStorage(String entityName, Object[] ids) {
         // 接日志埋点-开始
         long ts = 0L;
         String opt = entityName + ":delete";
         if (enableOptLogOut) {
             ts = optLogOut(opt, ids);
         }
         try {
             // Sends deletes in chunks of at most ConstantKeys.BATCH_SIZE ids, using an IN filter.
             // Take a batch size of 2 and five ids. At the third id the counter reaches 3, so ids
             // 1–2 are flushed. At the fifth id ids 3–4 are flushed. Id 5 goes in the final call
             // after the loop. An empty ids array makes no storage call.
             int batchFlag = 0;
             List<Object> _ids = new ArrayList<>(10);
             for (Object id : ids) {
                 if (++batchFlag > ConstantKeys.BATCH_SIZE) {
                     storage.deleteByQuery(this.dataIndexName, "t_data",
                             new FilterField("_id", FTCompare.IN.toString(), _ids.toArray(new Object[0])));
                     // The counter restarts at 1, not 0, because the current id is added to the
                     // fresh chunk right after the flush.
                     batchFlag = 1;
                     _ids.clear();
                 }
                 _ids.add(CommonUtil.getIdByEntityNamePkId(entityName, id));
             }
             // Flushes the last partial chunk. The emptiness check avoids an IN query with no ids.
             if (!_ids.isEmpty()) {
                 storage.deleteByQuery(this.dataIndexName, "t_data",
                         new FilterField("_id", FTCompare.IN.toString(), _ids.toArray(new Object[0])));
             }

         } catch (Exception e) {
             log.error("FullText error:" + CommonUtil.getStackTrace(e));
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {"fulltext delete error:" + e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }
     }

     /**
      * 删除实体所有数据-store
      */
     private void deleteAllStorage(String entityName) {
         // 接日志埋点-开始
         long ts = 0L;
         // Deletes every document whose "entityname" field equals the entity, then the entity's
         // monitor rows. The monitor rows are removed only after the storage delete succeeds.
         String opt = entityName + ":deleteAll";
         if (enableOptLogOut) {
             ts = optLogOut(opt, null);
         }
         try {
             storage.deleteByQuery(this.dataIndexName, "t_data",
                             new FilterField("entityname", FTCompare.EQ.toString(), entityName));
             monitorDao.deleteByEntityName(entityName);
         } catch (Exception e) {
             String e_ErrorStr = CommonUtil.getStackTrace(e);
             // If the delete fails, the entity's monitor rows are marked DELETEERROR. If that
             // marking itself fails, its exception is thrown in place of the original one, and the
             // original is not logged.
             try {
                 // The stored log text is the entity name joined directly to the stack trace, with
                 // no separator.
                 updateMonitorStatusLog(entityName, FTStatuEnum.DELETEERROR, entityName + e_ErrorStr);
             } catch (Exception e1) {
                String e1_ErrorStr="fullText:monitor update error" + CommonUtil.getStackTrace(e1);
                log.error("FullText error:" + e1_ErrorStr);
                throw new KDException(e1, BosErrorCode.fulltextException,
                                 new Object[] {e1.getMessage()});
             }
             log.error("FullText error:" + e_ErrorStr);
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }
     }

     /**
      * 刷新-store
      */
     private void refreshStorage() {
         // 接日志埋点-开始
         long ts = 0L;
         String opt = "refresh";
         if (enableOptLogOut) {
             ts = optLogOut(opt, null);
         }
         try {
             // Asks storage to refresh the data index. No entity is involved, so the timing label
             // is just "refresh".
             storage.refreshDataBase(this.dataIndexName);
         } catch (Exception e) {
             log.error("FullText error:" + CommonUtil.getStackTrace(e));
             throw new KDException(e, BosErrorCode.fulltextException,
                             new Object[] {"fulltext refresh error:" + e.getMessage()});
         } finally {
             if (enableOptLogOut) {
                 optEndLog(opt, ts);
             }
         }
     }

     /**
      * 删除对应属性索引-store
      */
     private void deletePropertyStorage(String entityName, MatchProperty[] matchProperties) {
         // 接日志埋点-开始
         long ts = 0L;
         // Each property is handled on its own. One failure stops the loop, but earlier properties
         // stay cleared. The finally block sits inside the loop, so optEndLog runs once per
         // property, each time measured from the same start ts.
         String opt = entityName + ":delFieldIndex";
         if (enableOptLogOut) {
             ts = optLogOut(opt, matchProperties);
         }
         // 逐个处理字段，分开记录日志
         for (MatchProperty matchProperty : matchProperties) {
             String propertyName = matchProperty.getPropertyName().toLowerCase();
             FTDataType ftdataType = matchProperty.getDataType();
             // The check runs after lowercasing, so it catches an empty name. It is thrown outside
             // the try, so no monitor row is changed and no end log is written for that property.
             if (StringUtils.isEmpty(propertyName) || ftdataType == null) {
                 throw new KDException(BosErrorCode.fulltextException, new Object[] {
                         "fullText deleteProperty error:" + "propertyName and dataType can not be null"});
             }
             boolean withPinyin = matchProperty.isWithPinyin();
             String dataType = ftdataType.toString();

             // An empty string stands for "no language". It must match the flang value that
             // addPropertyStorage stored, or the monitor lookup finds no rows.
             String langStr = "";
             Lang lang = matchProperty.getLang();
             if (lang != null) {
                 langStr = lang.toString();
             }
             try {
                 // Filters on "entityname", so the update touches every document of the entity
                 // rather than a single record.
                 FilterField filterField = new FilterField("entityname", FTCompare.EQ.toString(), entityName);
                 String fieldName = CommonUtil.getLangPN(propertyName, lang);
                 // The field value is null. Passing it with updateByQuery writes null into this
                 // field, and into the pinyin field when enabled, across the entity's documents.
                 FieldValue fv = new FieldValue(fieldName + "_" + dataType, null);
                 // 配置下属性是否拼音化处理
                 if (withPinyin) {
                     // fulltext支持拼音字段要给pinyin前缀，后缀是字段类型
                     FieldValue fvPinyin = new FieldValue(
                                 CommonUtil.getPinyinPN(propertyName) + "_" + dataType, null);
                     storage.updateByQuery(this.dataIndexName, "t_data", filterField,
                                     new FieldValue[] {fv, fvPinyin});
                 } else {
                     storage.updateByQuery(this.dataIndexName, "t_data", filterField, new FieldValue[] {fv});
                 }
                 String deletedStr = "  fullText:deleteProperty success";
                 // The language row and a separate row under language "py" are both updated. This
                 // mirrors addPropertyStorage, which inserts a second monitor row tagged "py" for
                 // pinyin properties.
                 updateMonitorStatusLog(entityName, propertyName, langStr, FTStatuEnum.DELETED, deletedStr);

                 if (withPinyin) {
                     updateMonitorStatusLog(entityName, propertyName, "py", FTStatuEnum.DELETED, deletedStr);
                 }
             } catch (Exception e) {
                 String e_StackTrace = CommonUtil.getStackTrace(e);
                 String e_ErrorStr = "fullText:deleteProperty error:" + e_StackTrace;
                 try {
                     updateMonitorStatusLog(entityName, propertyName, langStr, FTStatuEnum.DELETEERROR, e_ErrorStr);
                     if (withPinyin) {
                         updateMonitorStatusLog(entityName, propertyName, "py", FTStatuEnum.DELETEERROR, e_ErrorStr);
                     }
                 } catch (Exception e1) {
                     String e1_StackTrace = CommonUtil.getStackTrace(e1);
                     log.error("FullText error:" + e1_StackTrace);
                     throw new KDException(e1, BosErrorCode.fulltextException, new Object[] {e1.getMessage()});
                 }
                 log.error("FullText error:" + e_ErrorStr);
                 throw new KDException(e, BosErrorCode.fulltextException, new Object[] {e.getMessage()});
             } finally {
                 if (enableOptLogOut) {
                     optEndLog(opt, ts);
                 }
             }
         }
     }

     /**
      * 添加属性-store
      */
     private void addPropertyStorage(String entityName, MatchProperty... matchProperties) {
         // 接日志埋点-开始
         long ts = 0L;
         // Each property is validated and its index field is created before its monitor row is
         // inserted. If index creation throws, no new row exists yet, so the ADDERROR update can
         // only change rows left from earlier adds.
         String opt = entityName + ":addFieldIndex";
         if (enableOptLogOut) {
             ts = optLogOut(opt, matchProperties);
         }
         // The mapping is fetched once for all properties. Lookups for the table and field names
         // return null if the metadata read failed, because that method logs the error and returns
         // what it had gathered.
         Map<String, String> databaseFiledMapping = getDatabaseFiledMapping(entityName, matchProperties);
         for (MatchProperty mp : matchProperties) {
             String propertyName = mp.getPropertyName().toLowerCase();
             FTDataType dataType = mp.getDataType();
             if (StringUtils.isEmpty(propertyName) || dataType == null) {
                 throw new KDException(BosErrorCode.fulltextException, new Object[] {
                         "fullText addProperty error:" + "propertyName and dataType can not be null"});
             }
             boolean withPinyin = mp.isWithPinyin();
             Lang lang = mp.getLang();
             String langStr = "";
             if (lang != null) {
                 langStr = lang.toString();
             }
             try {
                 // Creates the storage field index first. Field names must follow the same naming
                 // as pvToFVArray, or later inserts write to fields that have no index.
                 addFieldsIndex(mp);
                 FtMonitorMeta ftMonitorMeta = new FtMonitorMeta();
                 ftMonitorMeta.setFbeginTime(new Timestamp(System.currentTimeMillis()).toString());
                 ftMonitorMeta.setEntityName(entityName);
                 ftMonitorMeta.setFpropertyName(propertyName);

                 // 表名、字段名取自实体元数据映射
                 ftMonitorMeta.setTableName(databaseFiledMapping.get(entityName));
                 ftMonitorMeta.setFieldName(databaseFiledMapping.get(propertyName));

                 ftMonitorMeta.setFstatus(FTStatuEnum.ADDED.toString());
                 ftMonitorMeta.setFinitLog(entityName + ":" + propertyName + "  fullText:addProperty success");
                 ftMonitorMeta.setFdataType(dataType.toString());
                 ftMonitorMeta.setFlang(langStr);
                 monitorDao.insert(ftMonitorMeta);
                 // The same meta object is reused with only the language changed to "py". The
                 // pinyin row therefore carries the same table, field, status and log as the
                 // language row.
                 if (withPinyin) {
                     ftMonitorMeta.setFlang("py");
                     monitorDao.insert(ftMonitorMeta);
                 }
             } catch (Exception e) {
                 String e_StackTrace = CommonUtil.getStackTrace(e);
                 String e_ErrorStr = "fullText:addProperty error：" + e_StackTrace;
                 try {
                     updateMonitorStatusLog(entityName, propertyName, langStr, FTStatuEnum.ADDERROR, e_ErrorStr);
                     if (withPinyin) {
                         updateMonitorStatusLog(entityName, propertyName, "py", FTStatuEnum.ADDERROR, e_ErrorStr);
                     }
                 } catch (Exception e1) {
                     String e1_ErrorStr = "fullText:monitor add error" + CommonUtil.getStackTrace(e1);
                     log.error("FullText error:" + e1_ErrorStr);
                     throw new KDException(e1, BosErrorCode.fulltextException, new Object[] {e1.getMessage()});
                 }
                 log.error("FullText error:" + e_ErrorStr);
                 throw new KDException(e, BosErrorCode.fulltextException, new Object[] {e.getMessage()});
             } finally {
                 if (enableOptLogOut) {
                     optEndLog(opt, ts);
                 }
             }
         }
     }

     /**
      * Builds a name-to-database-name map. The entity name maps to its table alias, and each
      * non-collection property name maps to its column alias. Only the requested properties are
      * loaded through getSubDataEntityType. Any exception is logged and swallowed, so callers get
      * a partial or empty map instead of an error.
      */
     private Map<String, String> getDatabaseFiledMapping(String entityName, MatchProperty[] matchProperties) {
         Map<String, String> m = new HashMap<>();

         DynamicObjectType mainEntityType = null;
         try {

             Collection<String> properties = new ArrayList<>(16);
             for (MatchProperty matchProperty : matchProperties) {
                 properties.add(matchProperty.getPropertyName());
             }
             mainEntityType = DataCacheReader.get().getSubDataEntityType(entityName, properties);
             // 处理实体表名
             m.put(entityName, mainEntityType.getAlias());
             DataEntityPropertyCollection collect = mainEntityType.getProperties();

             // 分支过滤下，只满足下面的，获取字段名
             collect.forEach(v -> {
                 // Collection properties are skipped because they describe child entries, not
                 // columns of the entity's own table.
                 if (!(v instanceof DynamicCollectionProperty)) {
                     m.put(v.getName(), v.getAlias());
                 }
             });

         } catch (Exception e) {
             log.error(e);
         }
         return m;
     }

     /**
      * Registers one index field, or two when pinyin is enabled. Both fields share the data type,
      * tokenizer type and property size. The tokenizer type and data type must be non-null, since
      * toString is called on them.
      */
     private void addFieldsIndex(MatchProperty mp) {
         String propertyName = mp.getPropertyName().toLowerCase();
         String filedName = CommonUtil.getLangPN(propertyName, mp.getLang());
         String dataType = mp.getDataType().toString();
         String tokenizerType = mp.getTokenizerType().toString();
         long fieldSize = mp.getPropertySize();
         
         // The language field and the pinyin field are sent in one addFieldIndex call, so they are
         // created together.
         if (mp.isWithPinyin()) {
             FieldIndex[] fieldIndexs = new FieldIndex[2];
             fieldIndexs[0] = new FieldIndex(filedName + "_" + dataType, dataType, tokenizerType, fieldSize);
             fieldIndexs[1] = new FieldIndex(CommonUtil.getPinyinPN(propertyName) + "_" + dataType, dataType, tokenizerType, fieldSize); 
             storage.addFieldIndex(this.dataIndexName, "t_data", fieldIndexs);
         }else{
             storage.addFieldIndex(this.dataIndexName, "t_data", 
                             new FieldIndex(filedName + "_" + dataType, dataType, tokenizerType, fieldSize));
         }
     }

     /**
      * Finds monitor rows by entity, property and language. It sets their status and end time and
      * replaces the log with "entity:property_lang" followed by the given text. If no rows match,
      * nothing is written and no error is raised.
      */
     private void updateMonitorStatusLog(String entityName, String propertyName, String langStr, FTStatuEnum statu,
                     String log) {
         List<FtMonitorMeta> upMetas = monitorDao.queryByEPL(entityName, propertyName, langStr);
         if (!upMetas.isEmpty()) {
             for (FtMonitorMeta upedMeta : upMetas) {
                 upedMeta.setFstatus(statu.toString());
                 upedMeta.setFendTime(new Timestamp(System.currentTimeMillis()).toString());
                 upedMeta.setFinitLog(entityName + ":" + propertyName + "_" + langStr + log);
                 monitorDao.update(upedMeta);
             }
         }
     }

     /**
      * Entity-wide version used by deleteAllStorage. It updates every monitor row of the entity
      * and stores the log text as given, with no prefix.
      */
     private void updateMonitorStatusLog(String entityName, FTStatuEnum statu, String log) {
         List<FtMonitorMeta> upMetas = monitorDao.queryByEntityName(entityName);
         if (!upMetas.isEmpty()) {
             for (FtMonitorMeta upedMeta : upMetas) {
                 upedMeta.setFstatus(statu.toString());
                 upedMeta.setFendTime(new Timestamp(System.currentTimeMillis()).toString());
                 upedMeta.setFinitLog(log);
                 monitorDao.update(upedMeta);
             }
         }
     }
 }
