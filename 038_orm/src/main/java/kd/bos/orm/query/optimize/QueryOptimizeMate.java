/*
 * Arbitrates optimisation over a tree of QueryTreeNode objects, each holding one SingleQuery.
 * Marking passes flag the nodes that may lead: those filtered on their primary key, or any node
 * with a where filter. moveUpField folds leaf children that only fetch a key into foreign-key
 * fields of their parent. Peeking queries then push fetched key values down to children as "pk in"
 * filters, or up to parents as "fk in" filters. joinAll finally hash-joins the per-node data sets
 * along the tree, while nodes carry shared state (role flags, peeking data sets, rebuilt queries)
 * between these steps.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.util.ConfigurationUtil;

/**
 * 查询优化器仲裁角色
 */
class QueryOptimizeMate {
	/**
	 * Supplies the optimiser options (opt), the whole-query context (allCtx) and
	 * roleOnCostThreshold used below.
	 */
	private QueryOptimizater qo;
	// 是否开启内连接，参数退出方式。
	private static boolean ENABLE_INNERJOIN = true;
	static {
		// Registers a callback so the static flag follows the configuration value at runtime,
		// starting from true; when false, setInnerJoinCondition returns at once.
		ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN, b -> {
			ENABLE_INNERJOIN = b;
		});
	}

	QueryOptimizeMate(QueryOptimizater qo) {
		this.qo = qo;
	}

	/**
	 * 主键查询条件
	 * 
	 * @param root
	 * @return
	 */
	boolean withRoleOnPK(QueryTreeNode root) {
		// Returns false without touching any node when the PK role is disabled in the options.
		if (!qo.opt.isRoleOnPK()) {
			return false;
		}
		// An AtomicBoolean is used because the anonymous visitor cannot assign a captured local;
		// it only ever goes from false to true.
		final AtomicBoolean effectRole = new AtomicBoolean(false);

		QueryTreeNodeVisitor visitor = new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				SingleQuery query = node.getQuery();
				// 看看Filter中有没有PK
				boolean effectOnMe = query.withWhereFilter();
				if (effectOnMe) {
					// Both sides are lowercase full names: unqualified filter properties get the
					// object name prefixed, so for object "a" with key "id" a filter on "id"
					// becomes "a.id" and matches.
					Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(),
							query.getWhereFilter());

					// 为了快速查找，这里生成可参考对象。
					String pkPropertyFieldName = query.getFullObjName().toLowerCase() + '.'
							+ query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
					effectOnMe = filterPropertySet.contains(pkPropertyFieldName);
				}

				// A marked node stops the descent, so no node below it is marked by this pass.
				if (effectOnMe) {
					// 如果查询条件中有PK,则只处理自己，不处理子节点。
					node.setPkRoleOn(true);
					if (!effectRole.get()) {
						effectRole.set(true);
					}
				} else {
					for (QueryTreeNode child : node.getChildren()) {
						child.accept(this);
					}
				}
			}
		};

		root.accept(visitor);
		return effectRole.get();
	}

	/**
	 * 剩余的第一个查询条件
	 * 
	 * @param root
	 */
	boolean withRoleOnCost(QueryTreeNode root) {
		if (!qo.opt.isRoleOnCost()) {
			return false;
		}

		final AtomicBoolean withRoleOnCost = new AtomicBoolean();
		// When the root qualifies, only the root call runs, but with recursive=true it marks every
		// filtered node in the tree; otherwise child subtrees are tried first and the root alone
		// is a fallback.
		if (root.canRoleOnCostIfRoot() && root.getQuery().withWhereFilter()) {
			// 根节点可作为成本主导且有查询条件
			tryRoleOnCost(root, true, withRoleOnCost);
		} else {
			for (QueryTreeNode child : root.getChildren()) {
				// 先从子节点找带查询条件的节点
				tryRoleOnCost(child, true, withRoleOnCost);
			}

			if (!withRoleOnCost.get()) {
				// 如果子节点中无作为，那么看根节点能否作为成本主导
				tryRoleOnCost(root, false, withRoleOnCost);
			}
		}

		return withRoleOnCost.get();
	}

	/**
	 * Marks each node that has a where filter and sets the shared flag; nodes without a filter are
	 * left as they are, never reset.
	 */
	private void tryRoleOnCost(QueryTreeNode node, boolean recursive, AtomicBoolean withRoleOnCost) {
		if (node.getQuery().withWhereFilter()) {
			node.setCostRoleOn(true);
			withRoleOnCost.set(true);
		}

		// 递归处理子节点
		if (recursive) {
			for (QueryTreeNode child : node.getChildren()) {
				tryRoleOnCost(child, recursive, withRoleOnCost);
			}
		}
	}

	/**
	 * 整理后，子对象应该上移的查询字段列表。
	 * 
	 * @param node
	 * @param optimized 是否进行了优化了
	 * @return
	 */
	List<PropertyField> moveUpField(QueryTreeNode node, final AtomicBoolean optimized) {
		// Post-order: children are processed first so their returned fields reach this node, and a
		// child removed there is already gone when this node decides.
		List<PropertyField> ret = new ArrayList<PropertyField>();
		// Iterates over a copy because removeFromParent in the recursive call changes the parent's
		// child list.
		for (QueryTreeNode subNode : new ArrayList<QueryTreeNode>(node.getChildren())) {
			List<PropertyField> subRet = moveUpField(subNode, optimized);
			ret.addAll(subRet);
		}

		// Only a leaf with a parent, and only when its subtree returned no fields, can be folded
		// into its parent.
		boolean moveUp = (ret.size() == 0 && node.isLeaf() && node.getParent() != null);
		if (moveUp) {
			// 判断能否合并
			SingleQuery query = node.getQuery();
			EntityItem ei = qo.allCtx.getEntityItem(query.getFullObjName());

			PropertyField[] fields = query.getSelectFields();
			// Only an outer-joined object selecting exactly one field qualifies.
			moveUp = !query.getCtx().isInnerJoinEntityItem(ei) && fields.length == 1;// 外连接 只有一个属性

			if (moveUp)
				// 可以在从表
				moveUp = query.getGroupByInfoList().size() == 0 && query.getCurFilterObjSet().size() == 1;

			if (moveUp) {
				PropertyField pkPropertyField = fields[0];
				String pkField = query.getDataEntityType().getPrimaryKey().getAlias();
				// The single field must be the primary key column, compared by alias without case.
				if (!pkField.equalsIgnoreCase(pkPropertyField.getField())) {// 最终目的只查询主键.
					moveUp = false;
				}
			}

			if (moveUp) {
				// 查询只是查询主键
				PropertyField pkPropertyField = fields[0];
				String pkPropertyFieldName = pkPropertyField.getParentFullName().toLowerCase();
				// 过滤条件是空或者只包含主键
				Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
				// The filter must be empty or touch only the key; a filter on key plus another
				// property gives a set of size 2 and blocks folding.
				moveUp = filterPropertySet.size() == 0 || (filterPropertySet.size() == 1
						&& filterPropertySet.contains(pkPropertyFieldName));

				if (moveUp) {
					// 排序也有要求
					Set<String> orderByPropertySet = getOrderByPropertySet(query.getOrderInfoList());
					moveUp = (orderByPropertySet.size() == 0)
							|| (orderByPropertySet.size() == 1 && orderByPropertySet.contains(pkPropertyFieldName));
				}
				
				if (moveUp) {//如果是使用pk join那么可以。如果使用in set那么不行
					boolean usingPKjoin=true;
					// When a join-on filter exists, its value must name the key alias; otherwise
					// the child is joined by a value set and is not folded.
					if (query.getJoinOnFilter()!=null) {
						String joinProperty=String.valueOf(query.getJoinOnFilter().getValue());
						if (pkPropertyField.getAlias().equalsIgnoreCase(joinProperty)) {
							
						}else {
							usingPKjoin=false;
						}
					}
					
					if (!usingPKjoin) {
						moveUp = false;
					}
				}
				
				
				if (moveUp) {
					if (!optimized.get())
						optimized.set(true);

					// The parent is read before removeFromParent, which detaches the node.
					QueryTreeNode parentNode = node.getParent();
					// 移除本节点
					node.removeFromParent();
					// 变更外键到父节点
					String fkName = ei.joinProperty.getParentOriginProperty().getName();
					// The foreign key field is built on the parent entity but keeps the child
					// key's alias, so later consumers see the same column alias.
					PropertyField fkField = new PropertyField(ei.joinProperty.getParentEntityItem().getFullObjectName(), fkName, pkPropertyField.getAlias());
					// Inner fields are not handed back to the parent for merging.
					if (!fkField.isInnerField()) {
						ret.add(fkField);
					}

					// 变更过滤条件的属性到父节点
					QFilter filter = query.getWhereFilter();
					if (filter != null) {
						String filterProperty = fkField.getParentFullName();
						// Every nested filter is renamed to the parent's foreign key, since the
						// key value equals the foreign key value.
						filter.__setProperty(filterProperty);
						for (QFilter.QFilterNest next : filter.getNests(true)) {
							next.getFilter().__setProperty(filterProperty);
						}

						// 变更查询对象的查询条件集合
						query.getAllWhereFilterMap().remove(query.getFullObjName());
						String parentFullObjectName = fkField.getFullObjectName();
						QFilter parentFilter = query.getAllWhereFilterMap().get(parentFullObjectName);
						if (parentFilter == null) {
							parentFilter = filter;
						} else {
							parentFilter = parentFilter.and(filter);
						}
						query.getAllWhereFilterMap().put(parentFullObjectName, parentFilter);
					}
					// 变更过滤排序
					List<OrderByInfo> orderByList = query.getOrderInfoList();
					if (orderByList != null && orderByList.size() > 0) {
						for (OrderByInfo orderBy : orderByList) {
							orderBy.replaceWhenOneProperty(fkField);
						}
					}

					// 重置父对象
					parentNode.setQuery(parentNode.getQuery().optRebuild());
				}
			}
		}

		// 合并主键字段
		if (!moveUp && ret.size() > 0) {
			PropertyField[] fields = node.getQuery().getSelectFields();
			String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase();
			Set<String> subNodeFKNameSet = new HashSet<String>(node.getChildren().size());
			for (QueryTreeNode subNode : node.getChildren()) {
				EntityItem ei = qo.allCtx.getEntityItem(subNode.getQuery().getFullObjName());
				String fkName = getFKName(ei, subNode.getQuery(), node.getQuery());
				subNodeFKNameSet.add(fkName.toLowerCase());
			}

			List<PropertyField> removedInner = new ArrayList<PropertyField>();
			for (PropertyField field : fields) {
				if (!field.isInnerField() || pkName.equals(field.getName().toLowerCase())
						|| subNodeFKNameSet.contains(field.getName().toLowerCase()))
					continue;
				removedInner.add(field);
			}

			SingleQuery newQuery = node.getQuery().optMergeFields(ret, removedInner);
			node.setQuery(newQuery);
			ret.clear();
		}

		return ret;
	}

	/**
	 * 过滤条件中的查询属性集合，全名，并且是小写
	 * 
	 * @param filter
	 * @return
	 */
	private Set<String> getFilterPropertySet(String fullObjName, QFilter filter) {
		// Returns an empty set for a null filter; names that already contain a dot are kept as
		// given apart from lowercasing.
		Set<String> propertySet = new HashSet<String>();
		if (filter != null) {
			String pname = filter.getProperty();
			if (pname.indexOf('.') == -1)
				pname = fullObjName + '.' + pname;
			propertySet.add(pname.toLowerCase());

			for (QFilter.QFilterNest next : filter.getNests(true)) {
				pname = next.getFilter().getProperty();
				if (pname.indexOf('.') == -1)
					pname = fullObjName + '.' + pname;
				propertySet.add(pname.toLowerCase());
			}
		}

		return propertySet;
	}

	/**
	 * 排序属性集合，全名，并且是小写
	 * 
	 * @param orderList
	 * @return
	 */
	private Set<String> getOrderByPropertySet(List<OrderByInfo> orderList) {
		// Collects every full property name used by each order expression, lowercased, so
		// moveUpField can compare against the key's full name.
		Set<String> propertySet = new HashSet<String>();
		if (orderList != null) {
			for (OrderByInfo oi : orderList) {
				for (String fullPropertyName : oi.getPropertySegExpress().getFullPropertyNames()) {
					propertySet.add(fullPropertyName.toLowerCase());
				}
			}
		}

		return propertySet;
	}

	/**
	 * 自顶向下角色下放，查询每个节点时，在条件中增加父对象的查询条件
	 * 
	 * @param node
	 */
	void queryWithRoleDown(String algoKey, QueryTreeNode node, int roleDownThreshold) {
		// Nodes that already hold a peeking data set are not queried again, but their children are
		// still visited below.
		PeekingDataSet pds = node.getPeekingDataSet();
		if (pds == null) {
			boolean pendding = true;
			// 权重主导节点首先执行。
			if (node.isCostRoleOn()) {
				// 首先查询
				pendding = false;
			}

			// 角色下放执行，只能是在父查询已预查且行数少于阈值的情况
			PeekingDataSet parent_pds = (node.getParent() == null) ? null : node.getParent().getPeekingDataSet();
			// Pushing down needs the parent to be peeked with fewer rows than the threshold; this
			// also makes the node run even without the cost role.
			if (parent_pds != null && parent_pds.getPeekingRowCount() < roleDownThreshold) {
				pendding = false;
				SingleQuery query = node.getQuery();
				EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
				// fk要小写
				String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase();
				String fkAlias = null;

				// Matches the parent field by foreign key name or by "INNER_"+name alias; the loop
				// keeps the last match but stops early on the alias equal to the node's parent FK.
				for (PropertyField field : node.getParent().getQuery().getSelectFields()) {
					if (field.getName().toLowerCase().equals(fkName)
							|| ("INNER_" + fkName).equals(field.getAlias())) {
						fkAlias = field.getAlias();
						if (fkAlias != null && fkAlias.equals(query.getParentFK())) {
							break;
						}
					}
				}
				// Without that column the parent's rows cannot supply key values, so an exception
				// lists both objects and the parent's select fields.
				if (fkAlias == null)
					throw new RuntimeException(
							BosRes.get("bos-ormengine", "QueryOptimizeMate_2",
									"{0}#{1}关联对象的属性不在selectFields中:{2}#{3}", new Object[] { query.getFullObjName(), fkName,
											node.getParent().getQuery().getFullObjName(),
											node.getParent().getQuery().getSelectFields() }));
				// 收集所有不重复的值
				final Set<Object> fkValueSet = new HashSet<Object>();
				// Distinct non-null foreign key values from the peeked parent rows become the
				// child's key set.
				Iterator<Object> iter = parent_pds.peekingRowFieldIterator(fkAlias);
				while (iter.hasNext()) {
					Object fkValue = iter.next();
					if (fkValue == null)
						continue;
					fkValueSet.add(fkValue);
				}

				// 增加过滤条件，向下传递，子的pk in 父的FK集合
				String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
				QFilter filter = query.getWhereFilter();

				String downFullName = QueryUtils.getDownFullName(filter, query.getFullObjName(), pkName);

				// The child key (full name resolved against the existing filter) is restricted to
				// the parent's foreign key values.
				QFilter addFilter = new QFilter(downFullName, "in", fkValueSet);
				boolean optimizedFakeFilter = false;// 唯一的父外键值是空值或哑元值时，标记为空查询
				// The empty-query flag can only be set when there was no earlier filter and
				// exactly one value: a single space for a String key, or a value printing as "0"
				// for other types.
				if (filter == null) {
					filter = addFilter;
					if (fkValueSet.size() == 1) {
						//只有一个父节点为null的情况，或者是哑元pk。为了解决子节点剪枝问题 
						Object pk = fkValueSet.iterator().next();
						if (pk == null)
							optimizedFakeFilter = true;
						else {
							Class<?> pkCls = query.getDataEntityType().getPrimaryKey().getPropertyType();
							if (pkCls == String.class) {
								optimizedFakeFilter= " ".equals(pk);
							} else {
								optimizedFakeFilter = String.valueOf(0).equals(String.valueOf(pk));
							}
						}
					}
				} else {
					// 合并原有过滤条件
					filter = filter.and(addFilter);
				}
				// 变更查询节点的查询对象，就是重构curQuery
				query = query.optResetFilter(filter);
				// The rebuilt query carries the empty flag, then replaces the node's query and the
				// node is marked as pushed.
				query.setEmptyQuery(optimizedFakeFilter);
				node.setQuery(query);
				node.setBeenPushed();
			}
			// Peeks with the same threshold, so the children's checks above compare against this
			// node's row count.
			if (!pendding) {
				pds = node.queryPeeking(algoKey, roleDownThreshold);
				node.setPeekingDataSet(pds);
			}
		}

		// 但自身不做，不代表子节点不做
		for (QueryTreeNode subNode : node.getChildren()) {
			// 先父后子。
			queryWithRoleDown(algoKey, subNode, roleDownThreshold);
		}
	}

	/**
	 * 自子向上角色上推，查询节点时，在条件中增加子对象的查询条件。
	 * 
	 * @param algoKey
	 * @param parentNode
	 * @param routeUpRoot 是否一直处理到根节点
	 * @param peek 上推后是否对父节点执行预查询
	 */
	int queryWithRoleUp(String algoKey, QueryTreeNode parentNode, boolean routeUpRoot, boolean peek) {
		// 未要求处理根节点时，到根节点即停止
		if (parentNode == null || (!routeUpRoot && parentNode.getParent() == null))
			return 0;

		// Walks from a node toward the root; with routeUpRoot false it stops at the root before
		// touching it.
		List<QueryTreeNode> childrenNodes = parentNode.getChildren();
		// 叶子节点，直接进行权重查询
		if (childrenNodes.size() == 0) {
			// A leaf with the cost role is peeked here if not yet peeked, then the walk continues
			// to its parent.
			if (parentNode.isCostRoleOn() && parentNode.getPeekingDataSet() == null) {
				PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
				parentNode.setPeekingDataSet(pds);
			}

			// The parent's count is discarded; a leaf start always returns 0.
			queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
			return 0;
		}

		int roleUpCount = 0;
		// A parent that already has a peeking data set gets no extra filters but the walk still
		// continues upward.
		if (parentNode.getPeekingDataSet() == null) {
			boolean pending = true;
			// 父查询
			SingleQuery parentQuery = parentNode.getQuery();
			// 子节点查询结果作为过滤条件，对于父执行优化。
			for (QueryTreeNode childrenNode : childrenNodes) {
				PeekingDataSet pds = childrenNode.getPeekingDataSet();
				// Children that are not peeked, have rows at or above the threshold, or have
				// neither their own filter nor inner join, push nothing; the last kind is counted
				// only when routeUpRoot is true and peek is false.
				if (pds == null || pds.getPeekingRowCount() >= qo.roleOnCostThreshold
						|| (!childrenNode.isWithOriginFilter() && !childrenNode.isWithInnerJoin())) {
					// 继承父的不算,内连接有恢复层级的问题，=null的时候情况比较狭窄。
					if (routeUpRoot && !peek) {
						if (!childrenNode.isWithOriginFilter() && !childrenNode.isWithInnerJoin()) {
							roleUpCount += 1;
						}
					}
					continue;
				}

				pending = false;

				SingleQuery childrenQuery = childrenNode.getQuery();
				EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
				// pk小写
				String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase();
				String pkAlias = null;
				// The key column must belong to this child object, since select fields can include
				// joined objects with a key of the same name.
				for (PropertyField field : childrenQuery.getSelectFields()) {
					// 名称相同，而且属于同一个主对象
					if (field.getName().toLowerCase().equals(pkName)
							&& field.getFullObjectName().equals(childrenQuery.getFullObjName())) {
						pkAlias = field.getAlias();
						break;
					}
				}

				// 收集所有不重复的值
				final Set<Object> pkValueSet = new HashSet<Object>();
				// Collects distinct non-null key values of the peeked child rows.
				Iterator<Object> iter = pds.peekingRowFieldIterator(pkAlias);
				while (iter.hasNext()) {
					Object pkValue = iter.next();
					if (pkValue == null)
						continue;
					pkValueSet.add(pkValue);
				}

				// 增加一个条件 fk in 子pk集合
				String downFullName = QueryUtils.getUpFullName(childrenQuery, parentQuery);
				// Drops the first path segment so the name is relative to the root object, e.g.
				// "bill.entry.id" becomes "entry.id".
				int dot = downFullName.indexOf('.');
				if (dot!=-1) {
					downFullName = downFullName.substring(dot + 1);
				}
				
				QFilter addFilter = QueryUtils.generateRoleUpCP(parentQuery, childrenQuery, downFullName, pkValueSet);
				
				//修改父节点的内连接，剪枝
				setInnerJoinCondition(parentQuery, downFullName, addFilter);
				// The child-derived condition is combined with the parent's existing filter or
				// used alone when there is none.
				QFilter filter = parentQuery.getWhereFilter();
				if (filter == null) {
					filter = addFilter;
				} else {
					// 合并到父节点原有过滤条件
					filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
				}

				// 变更查询节点的查询对象，就是重构curQuery
				parentQuery = parentQuery.optResetFilter(filter);
				parentNode.setQuery(parentQuery);
				parentNode.setBeenPushed();
				childrenNode.setPushUp();
				// Counts each child whose keys were pushed into this parent.
				roleUpCount += 1;
			}
			// The parent is peeked only when at least one child pushed a filter and the caller
			// asked for peeking.
			if (!pending&&peek) {
				PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
				parentNode.setPeekingDataSet(pds);
			}
		}

		// Continues upward; the returned count covers only this node's children.
		queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);

		return roleUpCount;

	}

	/**
	 * Both query arguments are ignored; the name comes from the child's join property.
	 */
	private String getFKName(EntityItem ei, SingleQuery childrenQuery, SingleQuery parentQuery) {
		return ei.joinProperty.getParentOriginProperty().getName();
	}

	/**
	 * 按照计算树来合并数据集
	 * 
	 * @param node
	 * @param dsMap
	 * @return
	 */
	DataSet joinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
		// 子节点为内连接时，父节点强制内连接
		shouldForceInnerJoin(node);

		// shouldForceInnerJoin runs first so the join flags read during hashing already reflect
		// propagated inner joins.
		return doJoinAll(node, dsMap);
	}

	private DataSet doJoinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
		// Leaves return their own data set; inner nodes join it with their children's results,
		// joined bottom-up.
		DataSet ds = dsMap.get(node);
		if (node.isLeaf())
			return ds;

		List<QueryTreeNode> children = node.getChildren();
		List<SingleQuery> childrenQuery = new ArrayList<SingleQuery>(children.size());
		List<DataSet> childrenDS = new ArrayList<DataSet>(children.size());
		for (QueryTreeNode child : children) {
			childrenQuery.add(child.getQuery());
			childrenDS.add(doJoinAll(child, dsMap));
		}

		// The node's select aliases and each child's query let hashJoins match the parent columns
		// to child rows.
		return ORMUtil.hashJoins(ds, node.getQuery(), node.getQuery().getSelectFieldAlias(), childrenDS, childrenQuery);
	}

	/**
	 * 子节点是内连接时，父节点递归修改成内连接。
	 * 
	 * @param root
	 * @return
	 */
	private boolean shouldForceInnerJoin(QueryTreeNode root) {
		// Propagates bottom-up: an inner-joined child forces its parent inner, whose isInnerJoin
		// then makes the grandparent inner too.
		if (!root.isLeaf()) {
			for (QueryTreeNode child : root.getChildren()) {
				if (shouldForceInnerJoin(child)) {
					root.getQuery().forceInnerJoin();
				}
			}
		}

		return root.getQuery().isInnerJoin();
	}

	/**
	 * 设置内连接：所有条件都是and时，把上推的条件并入父查询对应的关联条件
	 */
	private void setInnerJoinCondition(SingleQuery parentQuery, String downFullName, QFilter addFilter) {
		// The configuration switch disables this rewrite entirely.
		if (!ENABLE_INNERJOIN)
			return;

		// Only applied when every filter in the query context is joined by AND.
		if(parentQuery.getAllCtx().isAllAndQFilter()) {
			String cp = addFilter.getCP().toLowerCase();
			if ("not in".equals(cp) || "in".equals(cp)) {
				Object[] values = QFilterUtil.getWithoutDuplicateInValues(addFilter.getValue());
				// "in"/"not in" lists with at least the huge-in threshold of distinct values are
				// left as plain filters.
				if(values != null && values.length >= HugeInConfig.inThreshold())
					return;
			}
			
			int index = downFullName.lastIndexOf(".");
			Map<String,QFilter> allJoinFilters = parentQuery.getAllJoinFilterMap();
			QContext allContext = parentQuery.getAllCtx();
			String rootName = allContext.getMainEntityItem().getFullObjectName();		
			// A multi-segment path targets a joined sub-object: for an entry type the join filter
			// is keyed by the entry's full name, otherwise by the full path.
			if(index > 0) {
				//按照分录多级去查询
				String subQueryFullName = rootName + "." + downFullName.substring(0, index);
				IDataEntityType entityType = allContext.getEntityItem(subQueryFullName).entityType;
				if("kd.bos.entity.EntryType".equals(entityType.getClass().getName())) {
					QFilter filter = allJoinFilters.get(subQueryFullName.toLowerCase());
					if(filter != null) {
						// A copy is passed to the join filter's and, then the pushed filter is
						// masked.
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}else {
					QFilter filter = allJoinFilters.get((rootName + "." + downFullName).toLowerCase());
					if(filter != null) {
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}
			}else {
				// A root-level property is looked up by its table group, keyed as root name,
				// underscore, group, lowercased, e.g. "bill" and "t1" give "bill_t1".
				IDataEntityProperty propertyType = allContext.getEntityItem(rootName).getPropertyItem(downFullName).getPropertyType();
				String tableGroup = propertyType.getTableGroup();
				if(tableGroup != null && tableGroup.length() > 0) {
					String key = rootName + "_" + tableGroup;
					QFilter filter = allJoinFilters.get(key.toLowerCase());
					if(filter != null) {
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}
			}
		}
	}
}
