-- 全局数据：物品、商城、预加载、主角

-- {编号, 类别, 名称, 图标, 掉落动作, 价格, 堆叠, 装备位, 等级, 强化等级, 孔数, 效果, 消耗, 包含}
ITEMS = {
  {1, 0, "金创药", 0, 0, 100, 20, 0, 0, 0, 0, {{0, 80}}},
  {2, 0, "回气丹", 1, 1, 100, 20, 0, 0, 0, 0, {{2, 80}}},
  {50, 1, "青铜剑", 2, 2, 500, 1, 0, 0, 0, 2, {{5, 10}}},
  {60, 3, "红宝石", 3, 3, 200, 1, 0, 0, 0, 0, {{1, 30}}},
  {80, 4, "存档卷轴", 4, 4, 100, 10, 0, 0, 0, 0},
  {81, 4, "摘除符", 5, 4, 100, 10, 0, 0, 0, 0},
  {82, 4, "1级打孔器", 6, 4, 100, 10, 0, 0, 0, 0},
  {83, 4, "2级打孔器", 7, 4, 100, 10, 0, 0, 0, 0},
  {84, 4, "3级打孔器", 8, 4, 100, 10, 0, 0, 0, 0},
  {85, 4, "4级打孔器", 9, 4, 100, 10, 0, 0, 0, 0},
  {86, 4, "5级打孔器", 10, 4, 100, 10, 0, 0, 0, 0},
  {87, 4, "强化石", 11, 4, 100, 99, 0, 0, 0, 0},
  {88, 4, "提升石", 12, 4, 100, 99, 0, 0, 0, 0},
  {90, 100, "钻石", 14, 5, 0, 1, 0, 0, 0, 0, {{100, 20}}},
  {159, 0, "火龙筋", 13, 6, 1000, 10, 0, 0, 0, 0, {{1, 50}}},
}

-- 钻石商城（82、86、159 为人民币道具，走计费）
GAME_SHOP = {1, 2, 80, 81, 83, 84, 85, 87, 88, 60, 82, 86, 159}

PLAYER_PROP = {
  base = {hp = {120, 20}, mp = {200, 10}, phydmg = {15, 3}, phydef = {3, 1},
          magicdmg = {10, 2}, magicdef = {2, 1}},
  crit = 50, fatal = 10, skill = {1, 1}, v = {15, 48},
}

function initPlayer()
  game.createPlayer{level = 1, base_prop = PLAYER_PROP}
end

-- 最后一项为函数名：创建主角
GAME_PRELOAD = {"I_System.xani", "I_Icon.xmod", "initPlayer"}

function newPlayer()
  game.createPlayer{level = 1, base_prop = PLAYER_PROP}
  game.addSkills{0, 1, 2}
  game.addMaps{0}
  game.addItems{1, 1, 2, 50, 60, 80, 81, 84, 87}
end

function useItemCheck(id)
  return true
end

-- 计费点：1 为复活
function pay(n)
  if n == 1 then
    return {billingIndex = "REVIVE"}
  end
  return nil
end

-- 打击光效与技能特效池
function addEffects()
  game.createActor({anifile = "E_Light.xani", class = 4, subclass = 0, visable = false}, 3)
  game.createActor({anifile = "E_Light.xani", class = 4, subclass = 1, visable = false}, 3)
  game.createActor({anifile = "E_Light.xani", class = 4, subclass = 2, visable = false}, 1)
  game.createActor({anifile = "E_Skill.xani", class = 5, subclass = 0, visable = false}, 6)
  game.createActor({anifile = "E_Skill.xani", class = 5, subclass = 2, visable = false}, 4)
end
