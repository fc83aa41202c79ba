-- 界面脚本

-- 文字颜色：白色描边、深色字
local C = "\\cFFFFFF402010"
local BG = 0xE8D8B0

local function fill(win)
  game.addComponent(win, {x = 0, y = 0, width = 600, height = 360, win_type = 0, win = BG})
end

local function text(win, x, y, s, align)
  game.addComponent(win, {x = x, y = y, width = 0, height = 0, win_type = 4, align = align, win = C .. s})
end

function gameTitle(win)
  game.addComponent(win, {x = 0, y = 0, width = 600, height = 360, win_type = 1, win = "I_BackGround.png"})
  text(win, 300, 280, "按任意键开始", 1)
  return {Logos = {{0x000000}}, Title = {{"I_System.xani", 12}}}
end

function gameLoad(win)
  game.addComponent(win, {x = 0, y = 0, width = 600, height = 360, win_type = 1, win = "I_BackGround.png"})
  return {
    {x = 100, y = 300, width = 400, height = 8, color = 0x40C040},
    {x = 300, y = 270, width = 0, height = 0, win_type = 4, align = 1, win = C .. "载入中……"},
  }
end

local function menuItem(name)
  return {name = name, barid = 0, selected = 0}
end

function gameMenu(win, t)
  fill(win)
  local m = {x = 300, y = 80, height = 36, bartype = 0, ItemColor = 0x402010, ItemChoseColor = 0xC02000, align = 1}
  local names
  if t == 0 then
    text(win, 300, 30, "主菜单", 1)
    names = {"新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出"}
  else
    text(win, 300, 30, "暂停", 1)
    names = {"购买火龙筋", "继续游戏", "声音", "帮助", "返回主菜单", "退出游戏"}
  end
  for i = 1, #names do
    m[i] = menuItem(names[i])
  end
  return m
end

function gameSound(win, t)
  fill(win)
  text(win, 300, 60, "音量（左右键调节）", 1)
  return {x = 220, y = 200, UIType = 0, width = 30, height = 10, increase = 10, color = 0x808080, fillColor = 0x40C040}
end

function gameHelp(win, ts)
  fill(win)
  return {content = "左右键：移动　上键：跳跃　下键：防御\n确定键：攻击　7、9、*键：技能\n左软键：暂停菜单　右软键：系统界面\n\\cFFFFFFC02000在系统界面存档需要存档卷轴", x = 20, y = 40, width = 560, height = 200, align = 0}
end

function gameAbout(win, ts)
  fill(win)
  return {content = "狼人传说\n动作角色扮演游戏", x = 20, y = 40, width = 560, height = 200, align = 0}
end

function gamePause(win)
  fill(win)
  text(win, 300, 160, "游戏暂停", 1)
  text(win, 590, 335, "返回", 8)
end

function gameExit(win, t)
  fill(win)
  text(win, 300, 160, "确定退出游戏？", 1)
  text(win, 10, 335, "是", 0)
  text(win, 590, 335, "否", 8)
end

-- 世界地图：编号即关卡组
function gameMapGroup(win)
  return {
    {point_file = "I_Icon.xmod", selected_id = 44,
      {id = 0, x = 150, y = 150, open_id = 45, close_id = 46,
        name = {C .. "青石村", C .. "？？？"}, desc = {"村外出现了骷髅兵。", "尚未开启"}},
      {id = 1, x = 420, y = 110, open_id = 45, close_id = 46,
        name = {C .. "幽暗森林", C .. "？？？"}, desc = {"森林深处危机四伏。", "尚未开启"}},
    },
    {{0, 1}},
    "I_BackGround.png",
  }
end

-- 系统菜单：商城、属性、装备、技能、快捷键、存档
function gameSystem(win)
  return {icon_file = "I_System.xani", {15, 16}, {17, 18}, {19, 20}, {21, 22}, {23, 24}, {25, 34}}
end
